package com.netflix.mediaclient.util

import android.net.Uri
import java.util.Locale

object LocaleUrls {
    /** [url] with the app's locale added as the `locale` query parameter. */
    @JvmStatic
    fun withLocale(url: String): String =
        Uri.parse(url).buildUpon().appendQueryParameter("locale", Locale.getDefault().toLanguageTag()).build().toString()
}
