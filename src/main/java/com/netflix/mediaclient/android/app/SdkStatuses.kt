package com.netflix.mediaclient.android.app

import com.netflix.mediaclient.StatusCode

/**
 * Shared status instances that callers compare results with.
 */
object SdkStatuses {
    /** Success. */
    @JvmField
    val OK: Status = CommonStatus.OK

    /** An agent failed to start. */
    @JvmField
    val INIT_AGENT_FAILED: Status = NetflixStatus(StatusCode.INIT_AGENT_FAILED)

    /** Generic failure. */
    @JvmField
    val UNKNOWN: Status = NetflixStatus(StatusCode.UNKNOWN)

    /** The email is not a known account. */
    @JvmField
    val UNRECOGNIZED_EMAIL: Status = NetflixStatus(StatusCode.ERROR_UNRECOGNIZED_EMAIL)

    /** Wrong password. */
    @JvmField
    val INCORRECT_PASSWORD: Status = NetflixStatus(StatusCode.ERROR_INCORRECT_PASSWORD)

    /** The phone number is not a known account. */
    @JvmField
    val INCORRECT_PHONE_NUMBER: Status = NetflixStatus(StatusCode.NGP_LOGIN_INCORRECT_PHONE_NUMBER)

    /** Too many sign-in attempts. */
    @JvmField
    val LOGIN_THROTTLED: Status = NetflixStatus(StatusCode.NGP_LOGIN_THROTTLED)

    /** The account may not play games. */
    @JvmField
    val ACCOUNT_NOT_ELIGIBLE: Status = NetflixStatus(StatusCode.NGP_ACCOUNT_NOT_ELIGIBLE)

    /** The game must be updated first. */
    @JvmField
    val APP_UPDATE_REQUIRED: Status = NetflixStatus(StatusCode.NGP_APP_UPDATE_REQUIRED)

    /** No signed-in user, so no profiles. */
    @JvmField
    val USER_NOT_LOGGED_IN: Status = NetflixStatus(StatusCode.USER_NOT_LOGGED_IN)

    /** Unknown or missing profile id, or no user id for a profile switch. */
    @JvmField
    val INVALID_PROFILE_ID: Status = NetflixStatus(StatusCode.NGP_INVALID_PROFILE_ID)

    /** A profile switch failed without a user id token, so the user was logged out. */
    @JvmField
    val PROFILE_SWITCH_NO_USER_TOKEN: Status = NetflixStatus(StatusCode.NGP_PROFILE_SWITCH_NO_USER_TOKEN)
}
