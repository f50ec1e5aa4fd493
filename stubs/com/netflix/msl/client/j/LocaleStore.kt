// Stand-in for the message-security layer's locale store: the language the signed-in profile asked for.
package com.netflix.msl.client.j

import android.content.Context
import android.content.SharedPreferences
import com.netflix.mediaclient.util.l10n.UserLocale
import java.util.Locale

class LocaleStore private constructor(private val prefs: SharedPreferences) {
    /** Stores the profile's language tag; null or blank clears it. */
    fun setLanguage(language: String?) {
        prefs.edit().putString(KEY, language?.takeIf { it.isNotBlank() }).apply()
    }

    fun getLanguage(): String? = prefs.getString(KEY, null)

    /** The app locale: the stored language, else the device's. */
    fun appLocale(): UserLocale = UserLocale(getLanguage() ?: Locale.getDefault().toLanguageTag())

    companion object {
        private const val KEY = "user_language"

        fun of(context: Context) = LocaleStore(context.applicationContext.getSharedPreferences("nf_locale", Context.MODE_PRIVATE))
    }
}
