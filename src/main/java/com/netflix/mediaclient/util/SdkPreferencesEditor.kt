package com.netflix.mediaclient.util

import android.content.Context

/**
 * Edits the SDK preferences; nothing is written before [apply].
 */
class SdkPreferencesEditor(context: Context) {
    private val editor = SdkPreferences.prefs(context).edit()

    /** Removes a string preference. */
    fun remove(key: String) {
        editor.remove(key)
    }

    fun apply() {
        editor.apply()
    }
}
