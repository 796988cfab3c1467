/* Plain stand-in for the ads SDK (see com.google.android.gms.ads.MobileAds): no ad ever loads. */
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds

/**
 * load posts a no-fill LoadAdError to the main looper every time, so onAdLoaded is never called.
 */
abstract class AppOpenAd {
    abstract fun show(activity: Activity)

    abstract class AppOpenAdLoadCallback {
        open fun onAdLoaded(ad: AppOpenAd) {}
        open fun onAdFailedToLoad(adError: LoadAdError) {}
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: AppOpenAdLoadCallback) {
            MobileAds.handler.post { callback.onAdFailedToLoad(LoadAdError.noFill()) }
        }
    }
}
