/*
 * Keeps a count of activities reported through paired increment and decrement calls, and tells
 * registered listeners when the app UI as a whole turns visible or hidden. Showing is reported at
 * once when the count first steps up from zero, while hiding waits 500 ms after it falls back to
 * zero. notifiedVisible holds the last state sent, so listeners never get the same state twice in
 * a row.
 */
package com.netflix.mediaclient.ui

import android.os.Handler
import android.os.Looper
import com.netflix.mediaclient.Log

object UiVisibilityManager {
    private const val UI_VISIBILITY_DELAY: Long = 500 //ms
    private var uiVisible = false
    private var notifiedVisible = false
    private var activityCounter = 0
    private val listeners = mutableSetOf<UiVisibilityListener>()

    interface UiVisibilityListener {
        fun onNetflixUiVisibilityChange(visible: Boolean)
    }

    fun registerUiVisibilityChangeListener(listener: UiVisibilityListener) {
        listeners.add(listener)
    }

    fun removeUiVisibilityChangeListener(listener: UiVisibilityListener) {
        listeners.remove(listener)
    }

    fun incrementActivityCounter() {
        if (activityCounter == 0) {
            uiVisible = true
            notifyListeners()
        }

        activityCounter++
        Log.NetworkError(TAG, "Set activityCounter $activityCounter")
    }

    /*
     * The hidden state is only notified after a delay, and only if no activity
     * was counted again in the meantime.
     */
    fun decrementActivityCounter() {
        activityCounter--
        Log.NetworkError(TAG, "Set activityCounter $activityCounter")
        if (activityCounter == 0) {
            val handler = Handler(Looper.getMainLooper())
            // Each drop to zero queues its own check, and every check rereads the counter; for
            // example 1→0→1 within 500 ms leaves the UI visible and sends no notification.
            handler.postDelayed(
                ::hideUiIfIdle,
                UI_VISIBILITY_DELAY
            )
        }
    }

    private fun hideUiIfIdle() {
        if (activityCounter == 0) {
            uiVisible = false
            notifyListeners()
        }
    }

    private fun notifyListeners() {
        if (notifiedVisible != uiVisible) {
            Log.NetworkError(TAG, "notifyUiVisibility: notifyUiVisible $uiVisible")
            notifiedVisible = uiVisible
            for (listener in listeners) {
                listener.onNetflixUiVisibilityChange(uiVisible)
            }
        }
    }

    private const val TAG = "UiVisibilityManager"
}
