/*
 * Builds the view model over a repository whose user agent comes from the platform's service
 * registry. When the platform or registry is missing, the agent is null and the repository's calls
 * fall back to their null results.
 */
package com.netflix.mediaclient.ui.identity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.netflix.mediaclient.service.NetflixPlatformProvider
import com.netflix.mediaclient.service.user.UserAgent

/**
 * Makes the [IdentityViewModel] over an [IdentityRepository] of the platform's user agent.
 */
class IdentityViewModelFactory : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any other class fails here with IllegalArgumentException.
        require(modelClass.isAssignableFrom(IdentityViewModel::class.java)) { "Unknown ViewModel $modelClass" }
        val userAgent = NetflixPlatformProvider.getNetflixPlatform()?.getServiceRegistry()?.getAgent(UserAgent::class.java)
        return IdentityViewModel(IdentityRepository(userAgent)) as T
    }
}
