package com.netflix.mediaclient.ui.identity

import com.netflix.mediaclient.android.app.SdkStatuses
import com.netflix.mediaclient.android.app.Status
import com.netflix.mediaclient.service.user.UserAgent
import com.netflix.mediaclient.service.user.UserAgentCallback
import com.netflix.mediaclient.servicemgr.interface_.user.UserProfile
import com.netflix.nfgsdk.internal.playeridentity.HandleRequestStatus
import com.netflix.nfgsdk.internal.playeridentity.network.CheckHandleAvailabilityRequest
import com.netflix.nfgsdk.internal.playeridentity.network.SetHandleRequest

/**
 * The signed-in user's profiles and the handle requests for the current profile. A null result
 * means there is no user agent or no current profile to ask for.
 */
class IdentityRepository(private val userAgent: UserAgent?) {

    /** Calls back at once, on the caller's (main) thread, with the stored profiles. */
    fun getProfilesList(callback: (status: Status, profiles: List<UserProfile>?, currentProfile: UserProfile?) -> Unit) {
        val agent = userAgent
        if (agent == null || !agent.isUserLoggedIn) {
            callback(SdkStatuses.USER_NOT_LOGGED_IN, null, null)
            return
        }
        callback(SdkStatuses.OK, agent.profiles, agent.currentProfile)
    }

    suspend fun checkHandleAvailability(handle: String): CheckHandleAvailabilityRequest.Result? {
        val agent = userAgent ?: return null
        val profileGuid = agent.currentProfileGuid ?: return null
        return CheckHandleAvailabilityRequest(agent.getGraphQlRepository(), handle, profileGuid).send()
    }

    /** A saved handle refreshes the stored profiles, so other screens show it. */
    suspend fun setHandle(handle: String): SetHandleRequest.Result? {
        val agent = userAgent ?: return null
        val profileGuid = agent.currentProfileGuid ?: return null
        return SetHandleRequest(agent.getGraphQlRepository(), handle, profileGuid).send().also {
            if (it.status() == HandleRequestStatus.Ok) {
                agent.fetchProfilesList(object : UserAgentCallback {})
            }
        }
    }
}
