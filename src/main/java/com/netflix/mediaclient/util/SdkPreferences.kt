/*
 * Reads and writes string and boolean values in one private SharedPreferences file, which
 * SdkPreferencesEditor also edits through prefs.
 */
package com.netflix.mediaclient.util

import android.content.Context

/**
 * String preferences of the SDK.
 */
object SdkPreferences {
    const val PREFS = "nfgsdk_prefs"

    @JvmStatic
    fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @JvmStatic
    fun getString(context: Context, key: String, defaultValue: String?): String? =
        prefs(context).getString(key, defaultValue)

    @JvmStatic
    fun putString(context: Context, key: String, value: String?) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // already sees the new value.
        prefs(context).edit().putString(key, value).apply()
    }

    @JvmStatic
    fun getBoolean(context: Context, key: String, default: Boolean): Boolean = prefs(context).getBoolean(key, default)

    @JvmStatic
    fun putBoolean(context: Context, key: String, value: Boolean) {
        prefs(context).edit().putBoolean(key, value).apply()
    }
}
