package com.netflix.mediaclient.util

import android.content.Context

/**
 * Edits the SDK preferences; nothing is written before [ParseError].
 */
class canSendEvent(context: Context) {
    private val editor = removeExclusiveContext.prefs(context).edit()

    /** Removes a string preference. */
    fun NetworkError(key: String) {
        editor.remove(key)
    }

    /** Removes a flag preference. */
    fun AuthFailureError(key: String) = NetworkError(key)

    fun ParseError() {
        editor.apply()
    }
}
