/*
 * Static help screen. The status bar is made transparent with dark icons, so the layout draws
 * beneath it. That is why the shared top bar gets a top margin equal to the status bar height. The
 * bar's left control goes back, and its middle text shows the title.
 */
package com.melteto.pdfexpert.activity

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.util.BarUtils
import com.melteto.pdfexpert.R

/**
 * Tells how to send a document from another app into this one, where DocumentActivity receives it.
 */
class FromOtherAppDescribeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_from_other_app_describe)
        BarUtils.setStatusBarLightMode(this, true)
        BarUtils.transparentStatusBar(this)
        BarUtils.addMarginTopEqualStatusBarHeight(findViewById<View>(R.id.ll_top_bar).findViewById<RelativeLayout>(R.id.rl_top_bar))
        findViewById<View>(R.id.ll_top_bar).findViewById<TextView>(R.id.tv_left).setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.ll_top_bar).findViewById<TextView>(R.id.tv_middle).setText(R.string.from_other_app_title)
    }
}
