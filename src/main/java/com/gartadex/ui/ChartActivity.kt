package com.gartadex.ui

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.gartadex.R

/** Shows a game's chart page (chart_url) inside the app. */
class ChartActivity : BaseLocaleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chart)
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvChartTitle).text =
            getString(R.string.chart_title_fmt, intent.getStringExtra("game_name").orEmpty())
        val webView = findViewById<WebView>(R.id.chartWebView)
        // Links inside the chart open in this view rather than in a browser.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(intent.getStringExtra("chart_url").orEmpty())
    }
}
