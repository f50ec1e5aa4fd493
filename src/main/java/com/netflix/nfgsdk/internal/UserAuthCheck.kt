/*
 * Decides what a user auth check does from the user agent's state. Not signed in starts the SSO
 * flow. Signed in with a forced profile choice shows the profile gate. Signed in goes on to the
 * game session's NGP-access check, whose result reaches the callback. In both signed-in states, an
 * earlier NGP-access denial forces a logout first; otherwise a shared logout check runs before the
 * next step. Any other state does nothing.
 */
package com.netflix.nfgsdk.internal

import android.content.Context
import com.netflix.mediaclient.Log
import com.netflix.mediaclient.service.NetflixPlatform
import com.netflix.mediaclient.service.user.UserAgent
import com.netflix.mediaclient.ui.api.ProfileGateReason
import com.netflix.nfgsdk.internal.j.GameSessionAgent

/**
 * Everything this check uses comes through the NoConnectionError base and its accessors.
 */
class UserAuthCheck(
    context: Context,
    gameAppContext: GameAppContext,
    netflixPlatform: NetflixPlatform,
    userAgent: UserAgent,
    gameSession: GameSessionAgent
) :
    NoConnectionError(context, gameAppContext, netflixPlatform, userAgent, gameSession) {
    /**
     * checkAuthCallback is reached only on the SignedIn path, through the NGP-access callback.
     * NotSignedIn, SignedInForceSelectProfile, a denied user and any other state never call it.
     */
    override fun checkUserAuth(checkAuthCallback: NoConnectionError.JSONException) {
        Log.NetworkError(TAG_AUTH, "checkUserAuth connected " + userAgent().userState)
        when (userAgent().userState) {
            UserAgent.UserState.NotSignedIn -> {
                Log.NetworkError(TAG_AUTH, "checkUserAuth NotSignedIn. Start login flow...")
                netflixPlatform().getServiceRegistry().requireAgent(
                    UserAgent::class.java
                )
                    .startSsoFlow()
            }

            UserAgent.UserState.SignedInForceSelectProfile -> {
                // isNgpAccessDenied reflects the previous checkNgpAccess. A user denied then is
                // logged out here, before any shared logout check or profile gate.
                if (gameSession().isNgpAccessDenied()) {
                    Log.NetworkError(
                        TAG_AUTH,
                        "force logout performed on SignedInForceSelectProfile"
                    )
                    userAgent().requestNgpAccessLogout(
                        UserAgent.LogoutReason.NgpAccessDeniedLogoutSuggested,
                        null
                    )
                    return
                }
                // performSharedLogoutCheck answers through the lambda. Inside it, this is the
                // UserAuthCheck, which is handed to the static helper.
                userAgent().performSharedLogoutCheck { shouldLogout ->
                    checkNoProfile(
                        this,
                        shouldLogout
                    )
                }
            }

            UserAgent.UserState.SignedIn -> {
                if (gameSession().isNgpAccessDenied()) {
                    Log.NetworkError(TAG_AUTH, "force logout performed on SignedIn")
                    userAgent().requestNgpAccessLogout(
                        UserAgent.LogoutReason.NgpAccessDeniedLogoutSuggested,
                        null
                    )
                    return
                }
                Log.NetworkError(TAG_AUTH, "checkUserAuth SignedIn")
                // destination travels with the callback and arrives at onCheckUserAuth as its
                // logReason.
                val destination = "onlineSignedIn"
                userAgent().performSharedLogoutCheck { shouldLogout ->
                    checkSharedLogoutAndNgpAccess(
                        this,
                        checkAuthCallback,
                        destination,
                        shouldLogout
                    )
                }
            }

            else -> {}
        }
    }

    companion object {
        private const val TAG_AUTH = "nf_nfgSdkAuth"
        /**
         * Wraps the callback so that a grant reports StatusCode.OK and a denial NGP_ACCESS_DENIED,
         * with destination as the log reason.
         */
        fun newNgpAccessCallback(checkAuthCallback: NoConnectionError.JSONException, destination: String) = NgpAccessCallback(checkAuthCallback, destination)

        /**
         * checkAuthCallback is handed to gameSession().checkNgpAccess only when no shared logout is
         * requested. On logout it is dropped here.
         */
        private fun checkSharedLogoutAndNgpAccess(
            values: UserAuthCheck,
            checkAuthCallback: NoConnectionError.JSONException,
            destination: String,
            shouldLogout: Boolean
        ) {
            Log.ParseError(TAG_AUTH, "checkSharedLogoutAndNgpAccess shouldLogout=$shouldLogout")

            // A requested shared logout takes precedence, and no NGP-access check runs.
            if (shouldLogout) {
                values.userAgent().requestSharedLogout()
            } else {
                values.gameSession().checkNgpAccess(
                    com.netflix.nfgsdk.internal.UserAuthCheck.newNgpAccessCallback(
                        checkAuthCallback,
                        destination
                    )
                )
            }
        }

        /**
         * Shows the profile gate unless the shared logout check asks for a logout.
         * @param shouldLogout whether the shared logout check requested a logout
         */
        private fun checkNoProfile(values: UserAuthCheck, shouldLogout: Boolean) {
            Log.ParseError(TAG_AUTH, "checkSharedLogoutNoProfile shouldLogout=$shouldLogout")

            if (shouldLogout) {
                values.userAgent().requestSharedLogout()
            } else {
                Log.ParseError(
                    TAG_AUTH,
                    "checkUserAuth SignedInForceSelectProfile, start profile gate"
                )
                // The profile gate is reached through the UserAgent's client context, not through
                // the gameAppContext given to the constructor.
                values.netflixPlatform().getServiceRegistry().requireAgent(
                    UserAgent::class.java
                )
                    .getClientContext().gameAppContext()
                    .showProfileGate(ProfileGateReason.currentProfileIncomplete)
            }
        }
    }
}
