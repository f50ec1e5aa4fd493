/*
 * Builds the view model from the platform's service registry. When the platform or the registry is
 * missing, both agents are null: selectProfile and logout then do nothing, and a refresh reports
 * ShowRefreshProfilesError.
 */
package com.netflix.mediaclient.ui.menu

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.netflix.mediaclient.service.NetflixPlatformProvider
import com.netflix.mediaclient.service.deviceauth.DeviceAuthAgent
import com.netflix.mediaclient.service.user.UserAgent

/**
 * Makes the [MenuSettingsViewModel] over the platform's user and device agents.
 */
class MenuSettingsViewModelFactory : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any other class fails here with IllegalArgumentException.
        require(modelClass.isAssignableFrom(MenuSettingsViewModel::class.java)) { "Unknown ViewModel $modelClass" }
        val registry = NetflixPlatformProvider.getNetflixPlatform()?.getServiceRegistry()
        return MenuSettingsViewModel(
            registry?.getAgent(UserAgent::class.java),
            registry?.getAgent(DeviceAuthAgent::class.java)
        ) as T
    }
}
