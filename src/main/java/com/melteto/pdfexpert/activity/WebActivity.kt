/*
 * Shows a single web page in a full-screen WebView under a custom top bar whose title comes from
 * the launching intent. startActivity packs the title and address as the "Title" and "Url" extras
 * that onCreate reads back.
 */
package com.melteto.pdfexpert.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.util.BarUtils
import com.melteto.pdfexpert.R

class WebActivity : AppCompatActivity() {
    companion object {
        fun startActivity(activity: Activity, title: String, url: String) {
            activity.startActivity(
                Intent(activity, WebActivity::class.java)
                    .putExtra("Title", title)
                    .putExtra("Url", url)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web2)
        BarUtils.setStatusBarLightMode(this, true)
        BarUtils.transparentStatusBar(this)
        BarUtils.addMarginTopEqualStatusBarHeight(findViewById<View>(R.id.ll_top_bar).findViewById<RelativeLayout>(R.id.rl_top_bar))
        findViewById<View>(R.id.ll_top_bar).findViewById<TextView>(R.id.tv_left)
            .setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.ll_top_bar).findViewById<TextView>(R.id.tv_middle)
            .setText(intent.getStringExtra("Title"))
        val settings = findViewById<WebView>(R.id.wv_body).settings
        settings.javaScriptEnabled = true
        // Wide viewport with overview mode lays a page out at its declared width and zooms out to
        // fit the screen.
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        // Replaces the whole user agent with this fixed string instead of adding to the default.
        settings.userAgentString = "User-Agent:Android"
        findViewById<WebView>(R.id.wv_body).webChromeClient = null

        // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
        // another app.
        findViewById<WebView>(R.id.wv_body).webViewClient = object : WebViewClient() {
        }
        val url = intent.getStringExtra("Url")
        // Without a Url extra, the WebView stays blank.
        if (url != null) {
            findViewById<WebView>(R.id.wv_body).loadUrl(url)
        }
    }
}
