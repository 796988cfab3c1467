/*
 * Shows the settings screen: app version, purchase state, links to policy pages opened in
 * WebActivity, and an ad banner. It registers with BusUtils once the activity exists and
 * unregisters in onDestroy. updateState runs once at setup, then again on the main thread each
 * time the purchase-state tag is posted. Status-bar light mode is switched off whenever the
 * fragment becomes visible.
 */
package com.melteto.pdfexpert.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.BusUtils
import com.blankj.utilcode.util.TimeUtils
import com.melteto.pdfexpert.R
import com.melteto.pdfexpert.activity.MainActivity
import com.melteto.pdfexpert.activity.WebActivity
import com.melteto.pdfexpert.utils.isPurchased
import com.melteto.pdfexpert.utils.loadAd

class SettingFragment : Fragment() {

    override fun onCreateView (
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_setting, null)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Registration waits until the view exists, because updateState reads views. onDestroy
        // undoes it.
        BusUtils.register(this)
        requireView().findViewById<TextView>(R.id.tv_app_version).setText("App Version:V" + AppUtils.getAppVersionName())
        setListener()
        val layoutAdvertiseBanner = requireView().findViewById<LinearLayout>(R.id.adv_banner)
        loadAd(layoutAdvertiseBanner)
        // The bus only delivers later changes, so the label is filled once here from the current
        // purchase state.
        updateState()
    }

    override fun onResume() {
        super.onResume()
        // In a host that shows and hides fragments, only the visible one sets the bar style, so a
        // hidden fragment does not override the one on screen.
        if(isVisible) {
            BarUtils.setStatusBarLightMode(requireActivity(), false)
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // This runs on both hide and show; isVisible lets only the show case apply the style.
        if(isVisible) {
            BarUtils.setStatusBarLightMode(requireActivity(), false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        BusUtils.unregister(this)
    }

    private fun setListener() {
        requireView().findViewById<TextView>(R.id.tv_state).setOnClickListener {
            isPurchased(requireActivity())
        }
        requireView().findViewById<TextView>(R.id.tv_privacy_policy).setOnClickListener {
            WebActivity.startActivity(requireActivity(), "Privacy Policy", "https://docs.example/privacy")
        }
        requireView().findViewById<TextView>(R.id.tv_terms_of_use).setOnClickListener {
            WebActivity.startActivity(requireActivity(), "Terms of Use", "https://docs.example/terms")
        }
    }

    @BusUtils.Bus(tag = MainActivity.BUS_TAG_UPDATE_PURCHASE_STATE, threadMode = BusUtils.ThreadMode.MAIN)
    fun updateState() {
        if(isPurchased()) {
            var validPeriod : Long = 0
            // The first product id substring that matches picks the period: month is 30 days
            // (2,592,000,000 ms), halfyear is six such months (180 days), and year is 365 days. An
            // id that matches none leaves 0, so the date shown is the purchase date itself.
            if (MainActivity.productId.contains("pdfexpert_month")) {
                validPeriod = 30L * 24L * 60L * 60L * 1000
            } else if (MainActivity.productId.contains("pdfexpert_halfyear")) {
                validPeriod = 30L * 24L * 60L * 60L * 1000 * 6
            } else if (MainActivity.productId.contains("pdfexpert_year")) {
                validPeriod = 365L * 24L * 60L * 60L * 1000
            }
            // For example, a monthly purchase at time T shows T plus 30 days, formatted as
            // yyyy.MM.dd.
            requireView().findViewById<TextView>(R.id.tv_state).setText("Valid Until:" + TimeUtils.millis2String(MainActivity.purchaseTime + validPeriod,"yyyy.MM.dd"))
            requireView().findViewById<TextView>(R.id.tv_state).setBackgroundResource(R.drawable.bg_setting_state_tips1)
        }else {
            requireView().findViewById<TextView>(R.id.tv_state).setText("")
            requireView().findViewById<TextView>(R.id.tv_state).setBackgroundResource(R.drawable.bg_setting_state_tips2)
        }
    }
}
