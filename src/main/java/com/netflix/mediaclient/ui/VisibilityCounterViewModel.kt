package com.netflix.mediaclient.ui

import androidx.lifecycle.ViewModel

/**
 * Counts its activity as visible SDK UI for as long as the activity's ViewModel scope lives, so a
 * configuration change does not count as hiding the UI.
 */
class VisibilityCounterViewModel : ViewModel() {
    init {
        UiVisibilityManager.incrementActivityCounter()
    }

    override fun onCleared() {
        UiVisibilityManager.decrementActivityCounter()
    }
}
