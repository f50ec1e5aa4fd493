package com.netflix.mediaclient.util

import android.content.Context
import android.content.Intent
import android.net.Uri

object PlayStoreUtils {
    /** The app-store page of [packageName], or null when no store app can open it. */
    @JvmStatic
    fun getStorePageIntent(context: Context, packageName: String): Intent? {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
        return if (intent.resolveActivity(context.packageManager) != null) intent else null
    }
}
