package com.netflix.nfgsdk.b

import com.netflix.mediaclient.ui.UiVisibilityManager
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Tells its listeners when the SDK screens are shown and hidden, as UiVisibilityManager reports.
 */
class AuthFailureError {

    interface JSONException {
        /** The SDK screens became visible. */
        fun NetworkError()

        /** The SDK screens were hidden. */
        fun JSONException()
    }

    private val listeners = CopyOnWriteArraySet<JSONException>()

    init {
        UiVisibilityManager.registerUiVisibilityChangeListener(object : UiVisibilityManager.UiVisibilityListener {
            override fun onNetflixUiVisibilityChange(visible: Boolean) {
                listeners.forEach { if (visible) it.NetworkError() else it.JSONException() }
            }
        })
    }

    fun NetworkError(listener: JSONException) {
        listeners.add(listener)
    }
}
