package com.netflix.mediaclient.service.user

import com.netflix.mediaclient.android.app.Status
import com.netflix.mediaclient.servicemgr.interface_.user.UserProfile

/** Results of the user agent's requests, on the main thread. */
interface UserAgentCallback {
    fun onLoginComplete(status: Status) {}

    fun onProfilesListFetched(status: Status, profiles: List<UserProfile>?) {}

    fun onProfileSelectionResult(status: Status, profile: UserProfile?) {}

    /** [message] is the server's explanation of a refused sign-out, if any. */
    fun onLogoutComplete(status: Status, message: String?) {}
}
