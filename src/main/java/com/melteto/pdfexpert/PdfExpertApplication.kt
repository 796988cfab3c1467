package com.melteto.pdfexpert

import android.app.Application
import com.blankj.utilcode.util.Utils
import com.google.android.gms.ads.MobileAds
import com.lzy.okgo.OkGo
import com.lzy.okgo.cache.CacheMode
import com.lzy.okgo.cookie.CookieJarImpl
import com.lzy.okgo.cookie.store.DBCookieStore
import com.lzy.okgo.model.HttpHeaders
import com.lzy.okgo.model.HttpParams
import com.tencent.bugly.crashreport.CrashReport
import com.melteto.pdfexpert.utils.AppOpenManager
import com.melteto.pdfexpert.utils.loadInterstitialAd
import okhttp3.OkHttpClient

class PdfExpertApplication : Application() {

    companion object {
        var appOpenManager: AppOpenManager? = null
    }

    override fun onCreate() {
        super.onCreate()
        // Must run before request callbacks use ToastUtils or GsonUtils.
        Utils.init(this)
        initOkGo()
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false)
        // Ads load only once the SDK reports initialization complete.
        MobileAds.initialize(this) {
            loadInterstitialAd()
            appOpenManager?.fetchAd()
        }
        // Assigned after initialize is called; if its callback runs first, ?. skips fetchAd.
        appOpenManager = AppOpenManager(this)
    }

    fun initOkGo() {
        val builder = OkHttpClient.Builder()
        //配置Cookie持久化
        builder.cookieJar(CookieJarImpl(DBCookieStore(this)))

        // Both start empty; entries added here go with every OkGo request.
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
    }
}
