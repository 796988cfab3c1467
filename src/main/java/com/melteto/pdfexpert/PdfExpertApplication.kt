/*
 * Sets up the process once at start: the blankj utilities, the BusUtils receivers, the OkGo HTTP
 * client, crash reporting and mobile ads, in that order. BusUtils posts under the three tags reach
 * ReaderFragment, SettingFragment and MainActivity through the reflective registration in
 * registerBuses. The companion holds the single AppOpenManager, which the ads callback uses.
 */
package com.melteto.pdfexpert

import android.app.Application
import com.android.billingclient.api.Purchase
import com.blankj.utilcode.util.BusUtils
import com.blankj.utilcode.util.Utils
import com.google.android.gms.ads.MobileAds
import com.lzy.okgo.OkGo
import com.lzy.okgo.cache.CacheMode
import com.lzy.okgo.cookie.CookieJarImpl
import com.lzy.okgo.cookie.store.DBCookieStore
import com.lzy.okgo.model.HttpHeaders
import com.lzy.okgo.model.HttpParams
import com.tencent.bugly.crashreport.CrashReport
import com.melteto.pdfexpert.activity.MainActivity
import com.melteto.pdfexpert.fragment.ReaderFragment
import com.melteto.pdfexpert.fragment.SettingFragment
import com.melteto.pdfexpert.utils.AppOpenManager
import com.melteto.pdfexpert.utils.BUS_TAG_BUY_STATE_PURCHASED
import com.melteto.pdfexpert.utils.BUS_TAG_UPDATE_FILE_LIST
import com.melteto.pdfexpert.utils.loadInterstitialAd
import okhttp3.OkHttpClient

class PdfExpertApplication : Application() {

    companion object {
        var appOpenManager: AppOpenManager? = null
    }

    override fun onCreate() {
        super.onCreate()
        // Comes first, because blankj helpers such as ToastUtils in HttpCallBack need the
        // application set.
        Utils.init(this)
        registerBuses()
        initOkGo()
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false)
        // The completion callback reads appOpenManager, which is assigned only after initialize is
        // called; while it is still null, ?. skips fetchAd.
        MobileAds.initialize(this) {
            loadInterstitialAd(this)
            appOpenManager?.fetchAd()
        }
        appOpenManager = AppOpenManager(this)
    }

    /**
     * In place of BusUtils' Gradle plugin, which this build lacks: registers the @BusUtils.Bus
     * receivers by tag, class, function and parameter type.
     */
    private fun registerBuses() {
        // The looked-up signature takes seven strings and one Int in a fixed order, so each invoke
        // below must pass its arguments in that same order.
        val register = BusUtils::class.java.getDeclaredMethod("registerBus4Test", String::class.java, String::class.java,
            String::class.java, String::class.java, String::class.java, Boolean::class.java, String::class.java, Int::class.java)
        register.isAccessible = true
        // Registers updateList as taking a java.lang.String parameter named type.
        register.invoke(null, BUS_TAG_UPDATE_FILE_LIST, ReaderFragment::class.java.name, "updateList", "java.lang.String", "type", false, "MAIN", 0)
        // Empty strings stand where the other calls pass a parameter type and name, so updateState
        // is registered with no argument.
        register.invoke(null, MainActivity.BUS_TAG_UPDATE_PURCHASE_STATE, SettingFragment::class.java.name, "updateState", "", "", false, "MAIN", 0)
        // Registers purchase as receiving a Purchase parameter named purchase.
        register.invoke(null, BUS_TAG_BUY_STATE_PURCHASED, MainActivity::class.java.name, "purchase", Purchase::class.java.name, "purchase", false, "MAIN", 0)
    }

    fun initOkGo() {
        // The cookie jar has to be set before build() at the end of the OkGo chain, because only
        // the built client reaches OkGo.
        val builder = OkHttpClient.Builder()
        //配置Cookie持久化
        builder.cookieJar(CookieJarImpl(DBCookieStore(this)))

        // Both objects are empty, so the common headers and params add nothing to requests.
        var headers = HttpHeaders()
        var params = HttpParams()
        //okgo配置
        OkGo.getInstance().init(this)
            //必须调用初始化
            .setCacheMode(CacheMode.FIRST_CACHE_THEN_REQUEST)
            //全局统一缓存模式
            .setCacheTime(-1L)
            //全局统一缓存时间，永不过期
            .setRetryCount(0) //全局统一超时重连次数
            .addCommonHeaders(headers) //全局公共头
            .addCommonParams(params) //全局公共参数
            .setOkHttpClient(builder.build())
    }
}
