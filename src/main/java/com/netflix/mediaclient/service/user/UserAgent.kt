package com.netflix.mediaclient.service.user

import com.netflix.mediaclient.android.app.Status
import com.netflix.mediaclient.service.Agent
import com.netflix.mediaclient.servicemgr.interface_.user.UserProfile
import com.netflix.nfgsdk.internal.graphql.data.NgpLoginConfigurationQuery

/**
 * The user agent: the signed-in user, its profiles and the current profile. Every callback is
 * delivered on the main thread.
 */
interface UserAgent : Agent {
    enum class UserState {
        NotSignedIn,
        SignedIn,
        SignedInForceSelectProfile,
    }

    enum class LogoutReason {
        UserLogout,
        SharedLogout,
        NgpAccessDeniedLogoutSuggested,
    }

    interface NgpLoginConfigCallback {
        fun onLoginConfigSuccess(response: NgpLoginConfigurationQuery.Data)
        fun onLoginConfigFail(res: Status)
    }

    val isUserLoggedIn: Boolean
    /** A profile was selected (or restored) in this session, not just set by the sign-in. */
    val isCurrentProfileActivated: Boolean
    val currentProfile: UserProfile?
    val currentProfileGuid: String?
    /** Language tag of the current profile, e.g. "en-US". */
    val currentAppLanguage: String?
    val userState: UserState
    val profiles: List<UserProfile>?

    fun loginUser(params: LoginParams, callback: UserAgentCallback)

    /** Fetches the profile list from the server and stores it. */
    fun fetchProfilesList(callback: UserAgentCallback)

    fun selectProfile(profileGuid: String, pin: String?, callback: UserAgentCallback)

    fun logoutUser(callback: UserAgentCallback?)

    fun getNgpLoginConfiguration(callback: NgpLoginConfigCallback)

    /** Shows the sign-in UI. */
    fun startSsoFlow()

    fun requestNgpAccessLogout(reason: LogoutReason, callback: UserAgentCallback?)

    /** Answers whether another game signed the user out after this game signed in. */
    fun performSharedLogoutCheck(callback: (shouldLogout: Boolean) -> Unit)

    /** Signs out because another game did. */
    fun requestSharedLogout()

    /** Called on the main thread after a sign-in, a profile change or a sign-out. */
    fun addUserStateListener(listener: () -> Unit)
}
