/*
 * Holds at most one loaded app-open ad and shows it the next time any activity of the application
 * reaches onStarted, then loads a replacement. The constructor registers the manager for the
 * application's activity callbacks. appOpenAd is only set by fetchAd, and fetchAd is only
 * re-called after a show, so something must call fetchAd once before any ad can appear. Every
 * other lifecycle callback is empty.
 */
package com.melteto.pdfexpert.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd

/**
 * Loads an app-open ad and shows it, once, when an activity of the app starts.
 */
class AppOpenManager(private val application: Application) : Application.ActivityLifecycleCallbacks {
    /**
     * Null until a load succeeds, and null again after a failed load or as soon as the ad is
     * shown.
     */
    var appOpenAd: AppOpenAd? = null

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    fun fetchAd() {
        AppOpenAd.load(application, "YOUR_APP_OPEN_AD_UNIT_ID", AdRequest.Builder().build(),
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    appOpenAd = ad
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    appOpenAd = null
                }
            })
    }

    override fun onActivityStarted(activity: Activity) {
        appOpenAd?.let {
            appOpenAd = null
            it.show(activity)
            fetchAd()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
