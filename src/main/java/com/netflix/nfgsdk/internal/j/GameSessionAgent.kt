package com.netflix.nfgsdk.internal.j

import com.netflix.android.api.events.NetflixSdkEventHandler
import com.netflix.android.api.netflixsdk.NetflixSdkState
import com.netflix.mediaclient.Log
import com.netflix.mediaclient.service.AgentImpl
import com.netflix.mediaclient.service.user.UserAgent
import com.netflix.nfgsdk.internal.NgpAccessCallback
import com.netflix.nfgsdk.internal.PlatformClientContext
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The game-session agent: drives AppStateLogger (game session start/stop and heartbeats) from the
 * app's foreground state and the user's state, and checks NGP access for the user auth check.
 */
class GameSessionAgent(clientContext: PlatformClientContext) :
    AgentImpl(clientContext, listOf(USER_AGENT)), NetflixSdkEventHandler {
    private val sessionListener = com.netflix.msl.client.error.GameSessionListener()
    @Volatile
    private var appStateLogger: AppStateLogger? = null
    private val ngpAccessDenied = AtomicBoolean(false)

    override fun agentName(): String = NAME

    override fun doInit() {
        appStateLogger = AppStateLogger(agentRepository, sessionListener)
        onInitComplete(com.netflix.mediaclient.android.app.SdkStatuses.OK)
    }

    /** The app came to the foreground. */
    fun onAppForeground() {
        appStateLogger?.onForeground()
    }

    /** The app went to the background. */
    fun onAppBackground() {
        appStateLogger?.onBackground()
    }

    /** The running game session's id. */
    fun gameSessionId(): String? = appStateLogger?.sessionId

    /** True when the last NGP-access check was denied: the next auth check logs the user out. */
    fun isNgpAccessDenied(): Boolean = ngpAccessDenied.get()

    /**
     * NGP access is granted to a signed-in profile that holds a game access token from the server.
     */
    fun checkNgpAccess(callback: NgpAccessCallback) {
        val profile = agentRepository.requireAgent(UserAgent::class.java).currentProfile
        val granted = !profile?.gamerAccessToken.isNullOrEmpty()
        ngpAccessDenied.set(!granted)
        Log.NetworkError(TAG, "NGP access for ${callback.destination}: granted=$granted")
        callback.onNgpAccess(granted)
    }

    override fun onUserStateChange(state: NetflixSdkState) {
        // A sign-out clears a denial, so the next user starts with a fresh check.
        if (state.currentProfile == null) ngpAccessDenied.set(false)
        appStateLogger?.onUserSignInChanged()
    }

    // AppStateLogger hears the SDK screens from the registry's UI event source itself.
    override fun onNetflixUiVisible() {}

    override fun onNetflixUiHidden() {}

    companion object {
        const val NAME = "gameSession"
        private const val USER_AGENT = "user"
        private const val TAG = "nf_gameSession"
    }
}
