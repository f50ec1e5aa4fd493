package com.netflix.mediaclient.ui.web_view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.netflix.mediaclient.ui.NetflixActivity
import com.netflix.mediaclient.ui.NetflixActivityStateManager

/**
 * Shows a help or legal page in a web view. Links on the page open in the same view, and back goes
 * back through them before it closes the screen.
 */
open class ExternalLinkActivity : NetflixActivity() {
    override val netflixActivityName = NetflixActivityStateManager.NetflixActivityName.ExternalLinkActivity
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.webViewClient = WebViewClient()
        configure(webView.settings)
        setContentView(webView)
        intent.getStringExtra(EXTRA_URL)?.let { webView.loadUrl(it) }
    }

    /** Settings of the web view before the page loads. */
    protected open fun configure(settings: WebSettings) {}

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    companion object {
        const val EXTRA_URL = "url"

        fun startActivity(activity: Activity, link: String) {
            activity.startActivity(Intent(activity, ExternalLinkActivity::class.java).putExtra(EXTRA_URL, link))
        }
    }
}
