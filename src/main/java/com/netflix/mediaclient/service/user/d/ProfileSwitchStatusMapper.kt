/*
 * Maps each failure status of a refused profile switch to the client status that screens act on,
 * after logging the raw status and message.
 */
package com.netflix.mediaclient.service.user.d

import com.netflix.mediaclient.Log
import com.netflix.mediaclient.StatusCode
import com.netflix.mediaclient.android.app.NetflixStatus
import com.netflix.mediaclient.android.app.Status
import com.netflix.nfgsdk.internal.graphql.data.b.SwitchProfileFailureStatus

/** Turns the server's profile-switch refusal into a client status. */
object ProfileSwitchStatusMapper {
    fun toStatus(status: SwitchProfileFailureStatus?, message: String?): Status {
        Log.d("nf_ProfileSwitchStatus", "switch refused: $status $message")
        return when (status) {
            SwitchProfileFailureStatus.AUTHENTICATION_ERROR -> NetflixStatus(StatusCode.NGP_PROFILE_SWITCH_AUTHENTICATION_ERROR)
            SwitchProfileFailureStatus.PROFILE_NOT_FOUND -> com.netflix.mediaclient.android.app.SdkStatuses.INVALID_PROFILE_ID
            // A missing PIN and a wrong PIN give the same INCORRECT_PIN status, so callers cannot
            // tell them apart.
            SwitchProfileFailureStatus.PIN_REQUIRED, SwitchProfileFailureStatus.INCORRECT_PIN -> NetflixStatus(StatusCode.INCORRECT_PIN)
            SwitchProfileFailureStatus.NOT_MATURE_ENOUGH -> NetflixStatus(StatusCode.SWITCH_PROFILE_NOT_MATURE_ENOUGH)
            // An unrecognized server value and a null status both fall back to the generic switch
            // failure.
            SwitchProfileFailureStatus.UNKNOWN__, null -> NetflixStatus(StatusCode.MSL_SWITCH_PROFILE_FAILED)
        }
    }
}
