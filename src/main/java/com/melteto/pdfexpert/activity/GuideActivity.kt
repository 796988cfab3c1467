/*
 * Runs a three-page, non-looping guide banner in which the Next button steps from page 0 to 1 to
 * 2. On the last page it starts MainActivity with the TurnToSell flag set and closes itself.
 */
package com.melteto.pdfexpert.activity

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.blankj.utilcode.util.BarUtils
import com.melteto.pdfexpert.R
import com.melteto.pdfexpert.adapter.BannerGuideAdapter
import com.youth.banner.Banner

class GuideActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        BarUtils.setStatusBarLightMode(this,false)
        BarUtils.transparentStatusBar(this)
        // The three strings become the banner's pages, and turning off auto-loop means pages
        // change only by swiping or by Next.
        findViewById<Banner<String, BannerGuideAdapter>>(R.id.banner_guide).addBannerLifecycleObserver(this).setAdapter(BannerGuideAdapter(this, arrayListOf("1", "2", "3")),false).isAutoLoop(false)
        findViewById<TextView>(R.id.tv_next).setOnClickListener {
            // Any current index other than 0, 1 or 2 makes Next do nothing.
            when (findViewById<Banner<String, BannerGuideAdapter>>(R.id.banner_guide).currentItem) {
                0 ->{
                    findViewById<Banner<String, BannerGuideAdapter>>(R.id.banner_guide).currentItem=1
                }
                1 ->{
                    findViewById<Banner<String, BannerGuideAdapter>>(R.id.banner_guide).currentItem=2
                }
                2 -> {
                    startActivity(Intent(this,MainActivity::class.java).putExtra("TurnToSell",true))
                    // Finishing takes the guide off the back stack, so pressing back in
                    // MainActivity does not return here.
                    finish()
                }
            }
        }
    }
}
