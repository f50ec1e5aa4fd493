package com.netflix.nfgsdk.internal

import android.content.Context
import com.netflix.mediaclient.StatusCode
import com.netflix.mediaclient.service.NetflixPlatform
import com.netflix.mediaclient.service.user.UserAgent
import com.netflix.nfgsdk.internal.j.GameSessionAgent

/**
 * Base of the user auth check: holds what the check works with (the user agent, the platform and
 * the game session, which also checks NGP access).
 */
abstract class NoConnectionError(
    protected val context: Context,
    protected val gameAppContext: GameAppContext,
    private val netflixPlatform: NetflixPlatform,
    private val userAgent: UserAgent,
    private val gameSession: GameSessionAgent
) {
    /** Receives the result of the user auth check. */
    interface JSONException {
        fun onCheckUserAuth(statusCode: StatusCode, logReason: String?)
    }

    abstract fun checkUserAuth(checkAuthCallback: JSONException)

    fun userAgent(): UserAgent = userAgent

    fun netflixPlatform(): NetflixPlatform = netflixPlatform

    fun gameSession(): GameSessionAgent = gameSession
}
