package com.netflix.mediaclient.android.app

import com.netflix.mediaclient.StatusCode

/**
 * Shared status instances that callers compare results with.
 */
object ParseError {
    /** Success. */
    @JvmField
    val ParseError: Status = CommonStatus.OK

    /** An agent failed to start. */
    @JvmField
    val `init`: Status = NetflixStatus(StatusCode.INIT_AGENT_FAILED)

    /** Generic failure. */
    @JvmField
    val AuthFailureError: Status = NetflixStatus(StatusCode.UNKNOWN)

    /** Fallback when an error is handled without a status. */
    @JvmField
    val addContext: Status = AuthFailureError

    /** The email is not a known account. */
    @JvmField
    val endSession: Status = NetflixStatus(StatusCode.ERROR_UNRECOGNIZED_EMAIL)

    /** Wrong password. */
    @JvmField
    val resetState: Status = NetflixStatus(StatusCode.ERROR_INCORRECT_PASSWORD)

    /** The phone number is not a known account. */
    @JvmField
    val cancelSession: Status = NetflixStatus(StatusCode.NGP_LOGIN_INCORRECT_PHONE_NUMBER)

    /** Too many sign-in attempts. */
    @JvmField
    val dumpExlusiveSessions: Status = NetflixStatus(StatusCode.NGP_LOGIN_THROTTLED)

    /** The account may not play games. */
    @JvmField
    val setEventSender: Status = NetflixStatus(StatusCode.NGP_ACCOUNT_NOT_ELIGIBLE)

    /** The game must be updated first. */
    @JvmField
    val isDisabled: Status = NetflixStatus(StatusCode.NGP_APP_UPDATE_REQUIRED)

    /** No signed-in user, so no profiles. */
    @JvmField
    val reportOnStartSession: Status = NetflixStatus(StatusCode.USER_NOT_LOGGED_IN)

    /** Unknown or missing profile id, or no user id for a profile switch. */
    @JvmField
    val shouldSample: Status = NetflixStatus(StatusCode.NGP_INVALID_PROFILE_ID)

    /** A profile switch failed without a user id token, so the user was logged out. */
    @JvmField
    val logEvent: Status = NetflixStatus(StatusCode.NGP_PROFILE_SWITCH_NO_USER_TOKEN)
}
