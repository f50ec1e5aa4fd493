/*
 * Implements the user agent on top of UserAgentManager. Sign-in, profile fetch and sign-out send
 * GraphQL requests from an IO coroutine, then apply the result to userManager and answer the
 * callback inside handler.post. The read-only properties all read from userManager, so doInit must
 * run before any of them. Every state change ends in notifyStateChanged, which reports the new
 * state and then calls the listeners from addUserStateListener. Profile selection is handed to a
 * ProfileSelectorImpl created on first use, and the shared-logout check compares this game's
 * sign-in time with the time stored in the NGP store.
 */
package com.netflix.mediaclient.service.user

import com.apollographql.apollo3.api.Optional
import com.apollographql.apollo3.exception.ApolloNetworkException
import com.netflix.mediaclient.Log
import com.netflix.mediaclient.StatusCode
import com.netflix.mediaclient.android.app.NetflixStatus
import com.netflix.mediaclient.android.app.SdkStatuses
import com.netflix.mediaclient.android.app.Status
import com.netflix.mediaclient.service.DebugEventReporter
import com.netflix.mediaclient.servicemgr.interface_.user.UserProfile
import com.netflix.mediaclient.util.SdkPreferences
import com.netflix.nfgsdk.internal.PlatformClientContext
import com.netflix.nfgsdk.internal.graphql.data.NgpLoginMutation
import com.netflix.nfgsdk.internal.graphql.data.NgpLogoutMutation
import com.netflix.nfgsdk.internal.graphql.data.NgpProfilesQuery
import com.netflix.nfgsdk.internal.graphql.data.b.AcquisitionRecaptchaResult
import com.netflix.nfgsdk.internal.graphql.data.fragment.AccountFields
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The user agent ("user"). Requests run on a background thread; the user state is changed and
 * callbacks are answered on the main thread.
 */
class UserAgentImpl(clientContext: PlatformClientContext) :
    com.netflix.mediaclient.service.AgentImpl(clientContext, listOf("msl", "network")), UserAgent {

    /** Holds the user, the profiles and the current profile (the useragent_* preferences). */
    lateinit var userManager: UserAgentManager
        /**
         * Assigned only in doInit. Because the property is lateinit, reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        private set
    private lateinit var loginConfigProvider: LoginConfigProvider
    /**
     * Created by the first selectProfile and set to null by signOutLocally, so the next sign-in
     * builds a new selector.
     */
    private var profileSelector: ProfileSelectorImpl? = null
    /** The PIN of the profile switch being prepared, handed to the MSL switch data. */
    private var switchPin: String? = null
    /**
     * A copy-on-write list lets listeners be added from any thread while notifyStateChanged is
     * iterating over it.
     */
    private val stateListeners = CopyOnWriteArrayList<() -> Unit>()
    /**
     * With the SupervisorJob, one failed request coroutine does not cancel the other coroutines in
     * the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun agentName(): String = NAME

    override fun doInit() {
        userManager = UserAgentManager(getClientContext(), handler, agentRepository)
        loginConfigProvider = LoginConfigProvider(appContext, msl())
        // Restoring looks up the agent named "msl", which is one of the two dependencies passed to
        // AgentImpl above.
        userManager.restoreState()
        Log.d(TAG, "restored user state: $userState")
        DebugEventReporter.setUserState(userState.name)
        // Init is reported complete before the pin gate is posted, so a locked profile does not
        // hold back initialization.
        onInitComplete(SdkStatuses.OK)
        // This null check is needed because showProfileGateIfLocked reads currentProfile without
        // checking it for null.
        if (userManager.getCurrentProfile() != null) {
            handler.post { userManager.showProfileGateIfLocked(true) }
        }
    }

    /**
     * SignedInForceSelectProfile also counts as logged in; only NotSignedIn gives false.
     */
    override val isUserLoggedIn: Boolean get() = userState != UserAgent.UserState.NotSignedIn

    override val isCurrentProfileActivated: Boolean get() = userManager.isProfileActivated()

    override val currentProfile: UserProfile? get() = userManager.getCurrentProfile()

    override val currentProfileGuid: String? get() = currentProfile?.profileGuid

    /**
     * A language stored in the locale store wins. The profile's primaryLanguage is used only when
     * none is stored, and the result is null if both are missing.
     */
    override val currentAppLanguage: String?
        get() = com.netflix.msl.client.j.MslHttpResponse.localeStore(appContext).getLanguage()
            ?: currentProfile?.primaryLanguage

    override val userState: UserAgent.UserState get() = userManager.getUserState()

    override val profiles: List<UserProfile>? get() = userManager.getProfiles()

    override fun loginUser(params: LoginParams, callback: UserAgentCallback) {
        Log.d(TAG, "loginUser $params")
        scope.launch {
            var account: AccountFields? = null
            val status = try {
                val login = getGraphQlRepository().mutate(mutation = loginMutation(params), operationId = "", authorized = false)
                    .dataAssertNoErrors().ngpLogin
                account = login?.account
                // When the response has no account, its reason string is mapped by loginFailure. A
                // null login result maps to UNKNOWN.
                if (account != null) SdkStatuses.OK else loginFailure(login?.reason)
            } catch (e: Exception) {
                requestFailure(e)
            }
            handler.post {
                // onLoggedIn runs on the handler thread, so userManager is changed only there. It
                // can still return UNKNOWN, for example when the account yields no user, and that
                // replaces the OK status.
                val result = account?.let { onLoggedIn(it) } ?: status
                callback.onLoginComplete(result)
            }
        }
    }

    override fun fetchProfilesList(callback: UserAgentCallback) {
        // The call returns without a request, but the answer is still posted, so the callback
        // always runs on the handler thread.
        if (!isUserLoggedIn) {
            handler.post { callback.onProfilesListFetched(SdkStatuses.USER_NOT_LOGGED_IN, null) }
            return
        }
        scope.launch {
            var account: AccountFields? = null
            val status = try {
                account = getGraphQlRepository().query(query = NgpProfilesQuery(), operationId = "", authorized = true)
                    .dataAssertNoErrors().ngpAccount
                if (account != null) SdkStatuses.OK else SdkStatuses.UNKNOWN
            } catch (e: Exception) {
                requestFailure(e)
            }
            handler.post {
                account?.let {
                    // isColdStart is false, so no pin gate is shown here. A null ownerGuid becomes
                    // an empty string.
                    userManager.updateProfiles(com.netflix.mediaclient.e.AccountData(it.ownerGuid.orEmpty(), it.profilesOrEmpty()).userProfiles, false)
                    notifyStateChanged()
                }
                // The list is read back from userManager rather than taken from the response, so
                // it includes the gamer fields that updateProfiles carried over.
                callback.onProfilesListFetched(status, if (account != null) userManager.getProfiles() else null)
            }
        }
    }

    override fun selectProfile(profileGuid: String, pin: String?, callback: UserAgentCallback) {
        // The PIN is kept until prepareProfileSwitch reads it during the switch and clears it.
        switchPin = pin
        val selector = profileSelector ?: ProfileSelectorImpl(handler, this, msl(),
            agentRepository.requireAgent(com.netflix.mediaclient.service.logging.NgpLoggingImpl::class.java)).also { profileSelector = it }
        selector.selectProfile(profileGuid, pin, object : UserAgentCallback {
            override fun onProfileSelectionResult(status: Status, profile: UserProfile?) {
                // When AuthFailureError() is true, the listeners hear about it before the caller's
                // callback runs.
                if (status.AuthFailureError()) notifyStateChanged()
                callback.onProfileSelectionResult(status, profile)
            }
        })
    }

    /** Called by the profile selection just before the switch request: the MSL switch data. */
    fun prepareProfileSwitch(userId: String, profileId: String) {
        msl().prepareProfileSwitch(userId, profileId, switchPin)
        // Clearing the PIN after one use stops a later switch without a PIN from reusing it.
        switchPin = null
    }

    override fun logoutUser(callback: UserAgentCallback?) {
        // This sign-out is not forced, so the local state is cleared only if the server answered.
        logout(UserAgent.LogoutReason.UserLogout, false, callback)
    }

    override fun requestNgpAccessLogout(reason: UserAgent.LogoutReason, callback: UserAgentCallback?) {
        logout(reason, true, callback)
    }

    override fun requestSharedLogout() {
        // No server request is made. The SharedLogout reason also stops onLogout from writing a
        // new shared logout time.
        handler.post { signOutLocally(UserAgent.LogoutReason.SharedLogout) }
    }

    override fun performSharedLogoutCheck(callback: (shouldLogout: Boolean) -> Unit) {
        val blob = agentRepository.getNgpStore().readLogoutStore()
        val signedInAt = SdkPreferences.prefs(appContext).getLong(LOGIN_TIME_KEY, 0L)
        // Example: a game signed in at 1000 and a blob written at 1500 gives true, while a blob
        // written at 900 gives false. A missing login time reads as 0, so any blob signs out a
        // logged-in user.
        val shouldLogout = isUserLoggedIn && blob != null && blob.sharedSignOutTime > signedInAt
        Log.d(TAG, "shared logout check: logout at ${blob?.sharedSignOutTime} by ${blob?.writer}, signed in at $signedInAt -> $shouldLogout")
        handler.post { callback(shouldLogout) }
    }

    override fun getNgpLoginConfiguration(callback: UserAgent.NgpLoginConfigCallback) {
        loginConfigProvider.getLoginConfig(callback)
    }

    override fun startSsoFlow() {
        getClientContext().gameAppContext().showLoginPasswordUi()
    }

    override fun addUserStateListener(listener: () -> Unit) {
        stateListeners += listener
    }

    /** Stores the signed-in account; the primary profile becomes current, not yet activated. */
    private fun onLoggedIn(account: AccountFields): Status {
        // The account data is built first. If it yields no user, the method returns UNKNOWN before
        // anything is stored.
        val accountData = com.netflix.mediaclient.e.AccountData(account.ownerGuid.orEmpty(), account.profilesOrEmpty())
        val user = accountData.user ?: return SdkStatuses.UNKNOWN
        // Clears any PINs left from an earlier account.
        com.netflix.mediaclient.service.user.ProfilePinStore(appContext).clear()
        userManager.saveUser(user)
        userManager.saveLoginProfiles(accountData.userProfiles)
        userManager.getUserIdStore().setUserId(user.userGuid)
        // The login source makes the profile with the user's guid current, but leaves
        // profileActivated false.
        userManager.activateProfile(user.userGuid, ProfileActivationSource.login)
        // performSharedLogoutCheck later compares against this time. apply() writes it
        // asynchronously.
        SdkPreferences.prefs(appContext).edit()
            .putBoolean(LOGGED_IN_KEY, true)
            .putLong(LOGIN_TIME_KEY, System.currentTimeMillis())
            .apply()
        // Listeners are notified only after every store is written, so they see the new state.
        notifyStateChanged()
        return SdkStatuses.OK
    }

    /**
     * Signs out on the server, then here. A forced sign-out (NGP access denied) also goes ahead
     * when the server cannot be reached.
     */
    private fun logout(reason: UserAgent.LogoutReason, force: Boolean, callback: UserAgentCallback?) {
        scope.launch {
            var reached = false
            var message: String? = null
            val status = try {
                val answer = getGraphQlRepository().mutate(mutation = NgpLogoutMutation(), operationId = "", authorized = true)
                    .dataAssertNoErrors().ngpLogout
                // This is set only after a response has been parsed. Any exception leaves it
                // false.
                reached = true
                message = answer?.onNGPLogoutFailure?.reason
                // A failure answer, or an answer with neither branch, gives LOGOUT_FAILED. Because
                // reached is true, the local sign-out still happens.
                if (answer?.onNGPLogoutSuccess != null) SdkStatuses.OK else NetflixStatus(StatusCode.LOGOUT_FAILED)
            } catch (e: Exception) {
                message = e.message
                requestFailure(e)
            }
            handler.post {
                // Example: a network error with UserLogout leaves the user signed in and passes
                // NETWORK_ERROR to the callback. The same error with a forced reason still signs
                // out locally.
                if (reached || force) signOutLocally(reason)
                callback?.onLogoutComplete(status, message)
            }
        }
    }

    private fun signOutLocally(reason: UserAgent.LogoutReason) {
        Log.i(TAG, "signing out: $reason")
        // The order is: MSL logout, then stored data removed, then memory reset plus the shared
        // time written, then PINs cleared. Listeners come last, so they see NotSignedIn.
        msl().requestMslLogout()
        userManager.clearStoredUserData()
        userManager.onLogout(reason)
        com.netflix.mediaclient.service.user.ProfilePinStore(appContext).clear()
        profileSelector = null
        DebugEventReporter.reportLogout(reason.name)
        notifyStateChanged()
    }

    private fun notifyStateChanged() {
        // The new state is reported before any listener runs.
        DebugEventReporter.setUserState(userState.name)
        stateListeners.forEach { it() }
    }

    /**
     * The MSL agent is looked up again from the repository on every call.
     */
    private fun msl(): com.netflix.mediaclient.service.msl.MslAgent =
        agentRepository.requireAgent(com.netflix.mediaclient.service.msl.MslAgent::class.java)

    /**
     * The recaptcha token and error are sent only when they are non-null. The duration is always
     * sent.
     */
    private fun loginMutation(params: LoginParams) = NgpLoginMutation(
        userLoginId = params.id,
        password = params.password,
        countryCode = params.countryCode,
        countryIsoCode = params.countryIsoCode,
        recaptcha = AcquisitionRecaptchaResult(
            token = Optional.presentIfNotNull(params.recaptchaResponseToken),
            error = Optional.presentIfNotNull(params.recaptchaError),
            durationMs = Optional.Present(params.recaptchaResponseTime),
        ),
        supportedLanguages = params.supportedLanguages,
        avatarSize = params.avatarDimensions?.name,
    )

    /**
     * A null reason or any string not listed here maps to UNKNOWN.
     */
    private fun loginFailure(reason: String?): Status = when (reason) {
        "INCORRECT_PASSWORD" -> SdkStatuses.INCORRECT_PASSWORD
        "UNRECOGNIZED_EMAIL" -> SdkStatuses.UNRECOGNIZED_EMAIL
        "UNRECOGNIZED_PHONE" -> SdkStatuses.INCORRECT_PHONE_NUMBER
        "NGP_LOGIN_THROTTLED" -> SdkStatuses.LOGIN_THROTTLED
        "NGP_ACCOUNT_NOT_ELIGIBLE" -> SdkStatuses.ACCOUNT_NOT_ELIGIBLE
        "NGP_APP_UPDATE_REQUIRED" -> SdkStatuses.APP_UPDATE_REQUIRED
        else -> SdkStatuses.UNKNOWN
    }

    private fun requestFailure(e: Exception): Status {
        Log.w(TAG, "request failed: $e")
        // ApolloNetworkException maps to NETWORK_ERROR, and every other exception maps to
        // SERVER_ERROR.
        return NetflixStatus(if (e is ApolloNetworkException) StatusCode.NETWORK_ERROR else StatusCode.SERVER_ERROR)
    }

    companion object {
        const val NAME = "user"
        private const val TAG = "nf_userAgent"
        /**
         * Set to true at sign-in. clearStoredUserData removes the same key string.
         */
        private const val LOGGED_IN_KEY = "nf_user_status_loggedin"
        /** When this game last signed in; a shared logout written later signs it out too. */
        private const val LOGIN_TIME_KEY = "useragent_login_time"
    }
}
