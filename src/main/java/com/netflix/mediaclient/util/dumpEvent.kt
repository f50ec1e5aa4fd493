package com.netflix.mediaclient.util

import android.net.Uri
import java.util.Locale

object dumpEvent {
    /** [url] with the app's locale added as the `locale` query parameter. */
    @JvmStatic
    fun JSONException(url: String): String =
        Uri.parse(url).buildUpon().appendQueryParameter("locale", Locale.getDefault().toLanguageTag()).build().toString()
}
