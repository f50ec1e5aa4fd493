package com.netflix.mediaclient.ui.web_view

import android.app.Activity
import android.content.Intent
import android.webkit.WebSettings

/**
 * Shows an account page in the app; the page needs scripts and web storage.
 */
class AccountWebViewActivity : ExternalLinkActivity() {

    override fun configure(settings: WebSettings) {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
    }

    companion object {
        fun startActivity(activity: Activity, url: String) {
            activity.startActivity(Intent(activity, AccountWebViewActivity::class.java).putExtra(EXTRA_URL, url))
        }
    }
}
