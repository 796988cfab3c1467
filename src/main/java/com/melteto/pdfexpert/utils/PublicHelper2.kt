/*
 * Shows banner and interstitial ads, gates features on a purchase flag, colours pull-to-refresh
 * spinners and scrolls lists to a position. Two top-level values are shared by the ad functions.
 * mInterstitialAd is filled by loadInterstitialAd and emptied again by showInterstitialAd.
 * adParentList collects banner containers from loadAd so that updateAdView can show them again.
 * loadInterstitialAd has to succeed before showInterstitialAd can display anything.
 */
package com.melteto.pdfexpert.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.Utils
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.melteto.pdfexpert.activity.MainActivity
import com.melteto.pdfexpert.activity.SellActivity

/**
 * Holds the single loaded interstitial. It is set by loadInterstitialAd's callback and set back to
 * null after the ad is dismissed, fails to show or fails to load, so a non-null value means an ad
 * is ready.
 */
var mInterstitialAd: InterstitialAd? = null

fun initRefreshView(view: SwipeRefreshLayout){
    view.setColorSchemeResources(android.R.color.holo_blue_bright,
        android.R.color.holo_green_light,
        android.R.color.holo_red_light,
        android.R.color.holo_orange_light)
}

/**
 * Banner containers that updateAdView makes visible again; loadAd adds each one.
 */
val adParentList = arrayListOf<LinearLayout>()

/**
 * With a context and no purchase, this also opens SellActivity with request code 100, so callers
 * that pass a context prompt the user. Without a context it only reads MainActivity's flag.
 */
fun isPurchased(context: Context? = null): Boolean{
    val isPurchased = MainActivity.purchased

    if (!isPurchased && context != null){
        if (context is Activity) {
            context.startActivityForResult(Intent(context, SellActivity::class.java), 100)
        } else  if (context is Fragment){
            context.startActivityForResult(Intent(context, SellActivity::class.java), 100)
        }
    }

    return isPurchased
}

fun loadAd(linearLayout: LinearLayout){

    // Only an empty container gets a new AdView and attach listener, so repeated calls reuse the
    // first child and add no second listener.
    if (linearLayout.childCount == 0) {

        val adView = AdView(Utils.getApp())
        // The screen width is converted from pixels to dp for the adaptive size; for example, 1080
        // px at density 3 gives a 360 dp wide banner.
        adView.adSize =
            AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                linearLayout.context,
                SizeUtils.px2dp(ScreenUtils.getScreenWidth().toFloat())
            )
        adView.adUnitId = "YOUR_BANNER_AD_UNIT_ID"
        linearLayout.addView(adView)
        // The list holds a container only while it is in a window, so a closed screen is let go.
        linearLayout.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                if (!adParentList.contains(linearLayout)) adParentList.add(linearLayout)
            }

            override fun onViewDetachedFromWindow(v: View) {
                adParentList.remove(linearLayout)
            }
        })
    }

    // Relies on the first child being the AdView added above.
    val adView = linearLayout.getChildAt(0) as AdView

    linearLayout.visibility = View.VISIBLE
    adView.loadAd(AdRequest.Builder().build())

    // Registers the container even before it is attached, since the attach listener only fires on
    // a later attach.
    if (!adParentList.contains(linearLayout)){
        adParentList.add(linearLayout)
    }

}

// 更新广告View显示状态
fun updateAdView(){
    // Containers that are not attached to a window are left unchanged.
    adParentList.forEach {
        if (it.isAttachedToWindow) it.visibility = View.VISIBLE
    }
}

fun loadInterstitialAd(context: Context){
    InterstitialAd.load(
        context, "YOUR_INTERSTITIAL_AD_UNIT_ID", AdRequest.Builder().build(),
        object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                mInterstitialAd = null
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                mInterstitialAd = interstitialAd
            }
        })
}

fun showInterstitialAd(activity: Activity, callback: (() -> Unit)?=null){

    // Both callbacks clear the field so the same ad is not shown twice, and the caller's callback
    // runs on dismissal and on failure, so the caller's flow continues either way.
    if (mInterstitialAd != null) {
        mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                mInterstitialAd = null
                loadInterstitialAd(activity)
                callback?.invoke()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                mInterstitialAd = null
                callback?.invoke()
            }

            override fun onAdShowedFullScreenContent() {
            }
        }
        mInterstitialAd!!.show(activity)
    } else {
        // With no ad ready, loading starts for a later call and the callback runs at once.
        loadInterstitialAd(activity)
        callback?.invoke()
    }
}

/**
 * Assumes a LinearLayoutManager; the offset is in pixels from the top, and passing null throws.
 */
fun RecyclerView.positionToTop(position: Int, offset: Int? = 0){
    (layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, offset!!)
}

class PublicHelper2 {

    companion object {

        // 获取是否是订阅状态
        fun isPurchased2(): Boolean {
            // Passes no context, so this only reads the flag and never opens SellActivity.
            return isPurchased()
        }

    }

}
