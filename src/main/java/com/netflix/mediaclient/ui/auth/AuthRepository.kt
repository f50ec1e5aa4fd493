/*
 * Looks up the user agent on every call, so a platform created or torn down between calls is
 * picked up. Each operation forwards to the agent with an anonymous UserAgentCallback that
 * overrides only the matching result method and passes its result to the lambda. When the lookup
 * yields null, the lambda is called at once on the caller's thread with the not-created status and
 * empty or null data.
 */
package com.netflix.mediaclient.ui.auth

import com.netflix.mediaclient.StatusCode
import com.netflix.mediaclient.android.app.NetflixStatus
import com.netflix.mediaclient.android.app.Status
import com.netflix.mediaclient.service.NetflixPlatformProvider
import com.netflix.mediaclient.service.user.LoginParams
import com.netflix.mediaclient.service.user.UserAgent
import com.netflix.mediaclient.service.user.UserAgentCallback
import com.netflix.mediaclient.servicemgr.interface_.user.UserProfile
import com.netflix.nfgsdk.internal.graphql.data.NgpLoginConfigurationQuery

/**
 * Sign-in and profile operations of the screens, over the platform's user agent. Without a
 * platform every call answers NGP_PLATFORM_NOT_CREATED.
 */
class AuthRepository {

    /**
     * A null platform or registry makes the whole chain null, which the callers treat as platform
     * not created.
     */
    private fun userAgent(): UserAgent? =
        NetflixPlatformProvider.getNetflixPlatform()?.getServiceRegistry()?.requireAgent(UserAgent::class.java)

    private fun notCreated(): Status = NetflixStatus(StatusCode.NGP_PLATFORM_NOT_CREATED)

    /**
     * Reports false, not an error, when there is no platform.
     */
    fun isLoggedIn(): Boolean = userAgent()?.isUserLoggedIn ?: false

    fun login(loginParams: LoginParams, callback: (Status?) -> Unit) {
        val agent = userAgent() ?: return callback(notCreated())
        agent.loginUser(loginParams, object : UserAgentCallback {
            override fun onLoginComplete(status: Status) = callback(status)
        })
    }

    fun getProfilesList(callback: (Status?, List<UserProfile>) -> Unit) {
        val agent = userAgent() ?: return callback(notCreated(), emptyList())
        agent.fetchProfilesList(object : UserAgentCallback {
            override fun onProfilesListFetched(status: Status, profiles: List<UserProfile>?) =
                callback(status, profiles ?: emptyList())
        })
    }

    fun refreshProfiles(callback: (Status) -> Unit) {
        val agent = userAgent() ?: return callback(notCreated())
        agent.fetchProfilesList(object : UserAgentCallback {
            // Same agent call as getProfilesList, but the list is dropped for callers that need
            // only the status.
            override fun onProfilesListFetched(status: Status, profiles: List<UserProfile>?) = callback(status)
        })
    }

    fun selectProfile(profileGuid: String, pin: String, callback: (Status?, UserProfile?) -> Unit) {
        val agent = userAgent() ?: return callback(notCreated(), null)
        agent.selectProfile(profileGuid, pin, object : UserAgentCallback {
            override fun onProfileSelectionResult(status: Status, profile: UserProfile?) = callback(status, profile)
        })
    }

    fun fetchLoginConfig(callback: (Status, NgpLoginConfigurationQuery.Data?) -> Unit) {
        val agent = userAgent() ?: return callback(notCreated(), null)
        agent.getNgpLoginConfiguration(object : UserAgent.NgpLoginConfigCallback {
            override fun onLoginConfigSuccess(response: NgpLoginConfigurationQuery.Data) =
                callback(com.netflix.mediaclient.android.app.SdkStatuses.OK, response)

            override fun onLoginConfigFail(res: Status) = callback(res, null)
        })
    }
}
