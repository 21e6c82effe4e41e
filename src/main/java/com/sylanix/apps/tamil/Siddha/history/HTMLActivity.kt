/*
 * A single web-view screen for a notification link. The address comes from the launching intent,
 * and nothing loads when that extra is absent.
 */
package com.sylanix.apps.tamil.Siddha.history

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the page of a notification's link, named by the "notif_url" extra.
 */
class HTMLActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_html)
        val webView = findViewById<WebView>(R.id.html_web_view)
        // With a plain WebViewClient set, followed links load inside this view rather than in a
        // browser.
        webView.webViewClient = WebViewClient()
        intent.getStringExtra("notif_url")?.let { webView.loadUrl(it) }
    }
}
