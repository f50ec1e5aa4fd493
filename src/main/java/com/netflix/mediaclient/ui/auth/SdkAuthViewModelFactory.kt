package com.netflix.mediaclient.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Makes the [SdkAuthViewModel] over an [AuthRepository]. Screens pass their activity as the owner,
 * so an activity and its dialogs share one instance.
 */
class SdkAuthViewModelFactory : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        require(modelClass.isAssignableFrom(SdkAuthViewModel::class.java)) { "Unknown ViewModel $modelClass" }
        return SdkAuthViewModel(AuthRepository()) as T
    }
}
