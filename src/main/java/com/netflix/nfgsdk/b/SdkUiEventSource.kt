package com.netflix.nfgsdk.b

import com.netflix.mediaclient.ui.UiVisibilityManager
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Tells its listeners when the SDK screens are shown and hidden, as UiVisibilityManager reports.
 */
class SdkUiEventSource {

    interface SdkUiListener {
        /** The SDK screens became visible. */
        fun onSdkUiShown()

        /** The SDK screens were hidden. */
        fun onSdkUiHidden()
    }

    private val listeners = CopyOnWriteArraySet<SdkUiListener>()

    init {
        UiVisibilityManager.registerUiVisibilityChangeListener(object : UiVisibilityManager.UiVisibilityListener {
            override fun onNetflixUiVisibilityChange(visible: Boolean) {
                listeners.forEach { if (visible) it.onSdkUiShown() else it.onSdkUiHidden() }
            }
        })
    }

    fun addListener(listener: SdkUiListener) {
        listeners.add(listener)
    }
}
