/*
 * Runs the NGP switch-profile GraphQL mutation for one profile id and reports the outcome through
 * ProfileSwitchCallback. switchProfile launches the mutation on an IO coroutine. The response's
 * __typename then picks either the success branch, which builds a ProfileInfo with an OK status,
 * or a failure branch, which maps the server status through ProfileSwitchStatusMapper. Thrown
 * exceptions become a network or switch-failed status. Failure paths report through notifyStatus,
 * which logs an ErrorOccurred event before invoking the callback with no ProfileInfo.
 */
package com.netflix.mediaclient.service.user.d

import com.apollographql.apollo3.exception.ApolloNetworkException
import com.netflix.cl.Logger
import com.netflix.cl.model.ErrorDetails
import com.netflix.cl.model.event.discrete.game.ErrorOccurred
import com.netflix.cl.model.game.ErrorType
import com.netflix.mediaclient.Log
import com.netflix.mediaclient.StatusCode
import com.netflix.mediaclient.android.app.NetflixStatus
import com.netflix.mediaclient.android.app.Status
import com.netflix.nfgsdk.internal.graphql.data.NgpSwitchProfileMutation
import com.netflix.nfgsdk.internal.graphql.data.b.NgpSwitchProfileFailureType
import com.netflix.nfgsdk.internal.graphql.data.b.NgpSwitchProfileSuccessType
import com.netflix.nfgsdk.internal.graphql.data.b.SwitchProfileFailureStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handles Profile Switch GraphQL requests.
 *
 * When complete, notifies a callback [ProfileSwitchCallback.onProfileSwitchRequestDone]
 */
internal class ProfileSwitchRequest(
    private val profileId: String,
    appBuildId: String?,
    private val graphQLRepository: com.netflix.nfgsdk.internal.graphql.c.GraphQlRepository,
    private val responseCallback: ProfileSwitchCallback,
) {

    /**
     * A null appBuildId is sent as an empty string.
     */
    private val switchMutation = NgpSwitchProfileMutation(profileId, appBuildId.orEmpty())

    /**
     * [ProfileSwitchRequest.ProfileSwitchCallback] callbacks are tied to lifecycle of the request
     *
     */
    interface ProfileSwitchCallback {
        /**
         * notify profile switch status
         *
         * @param status status of the profile switch request
         * @param userInfo user info returned by the switch request
         * @param eacmSessionId EACM session token
         */
        fun onProfileSwitchRequestDone(status: Status, userInfo: ProfileInfo?, eacmSessionId: String? = null)
    }

    /**
     * Profile info corresponding to the [profileId] that was provided on [ProfileSwitchRequest] creation
     *
     * @property gamerProfileId provided profileId that was switched to
     * @property loggingId id for logging
     * @property accessToken NGP Profile Access Token
     * @property ucid UCID for the current profile
     */
    class ProfileInfo(
        val gamerProfileId: String,
        val loggingId: String,
        val accessToken: String,
        val ucid: String?,
    ) {
        /**
         * Value equality over all four fields, including accessToken, with ucid compared
         * null-safely.
         */
        override fun equals(other: Any?): Boolean = (this === other) || (other is ProfileInfo
                && gamerProfileId == other.gamerProfileId
                && loggingId == other.loggingId
                && accessToken == other.accessToken
                && ucid == other.ucid)
        /**
         * Combines the fields with a multiplier of 31, in the same order as equals; a null ucid
         * adds 0, so the last step yields just 31 times the previous result.
         */
        override fun hashCode(): Int {
            var result = gamerProfileId.hashCode()
            result = 31 * result + loggingId.hashCode()
            result = 31 * result + accessToken.hashCode()
            result = 31 * result + (ucid?.hashCode() ?: 0)
            return result
        }
        /**
         * Masks accessToken in the string form.
         */
        override fun toString(): String {
            return "ProfileInfo {gamerProfileId=$gamerProfileId, loggingId=$loggingId, accessToken=***, ucid:$ucid}"
        }
    }

    /**
     * Calls switch profile mutation and calls back on [ProfileSwitchCallback.onProfileSwitchRequestDone] when finished.
     */
    fun switchProfile() {
        // A fresh scope on Dispatchers.IO is created for each call, so the callback runs on an IO
        // worker thread rather than the main thread, and nothing here keeps or cancels the job.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // profileId is also passed as operationId; any exception from mutate or from
                // dataAssertNoErrors lands in the catch below.
                graphQLRepository.mutate(
                    mutation = switchMutation,
                    operationId = profileId,
                    authorized = true
                ).run {
                    handleSwitchResponse(dataAssertNoErrors())
                }
            } catch (e: Exception) {
                // Only ApolloNetworkException maps to NET_GENERAL_NETWORK_ERROR; every other
                // exception, including one thrown in handleSwitchResponse or by the callback
                // itself, becomes MSL_SWITCH_PROFILE_FAILED.
                val errorCode = if (e is ApolloNetworkException) {
                    StatusCode.NET_GENERAL_NETWORK_ERROR
                } else {
                    StatusCode.MSL_SWITCH_PROFILE_FAILED
                }
                Log.NoConnectionError(logTag, "ApolloException ${e.localizedMessage}")
                notifyStatus(NetflixStatus(errorCode))
            }
        }
    }

    private fun notifyStatus(status: Status) {
        // Records an ErrorOccurred analytics event of type profile, with details built from the
        // status, before the caller is told.
        Logger.logEvent(
            ErrorOccurred(
                ErrorType.profile,
                ErrorDetails(
                    status.NoConnectionError().AuthFailureError().toString(),
                    status.NoConnectionError().name,
                    null,
                    null,
                    null
                ))
        )
        // userInfo is always null here; eacmSessionId is forwarded only when the status reports
        // one, and is null otherwise.
        responseCallback.onProfileSwitchRequestDone(status = status,
            null,
            eacmSessionId = if (status.hasEacmSessionId()) {
                status.eacmSessionId()
            } else {
                null
            })
    }

    private fun handleSwitchResponse(
        response: NgpSwitchProfileMutation.SwitchProfileData
    ) {
        // Branches on the GraphQL __typename string, compared with the generated type names; a
        // null ngpSwitchProfile falls through to else.
        when (response.ngpSwitchProfile?.__typename) {
            NgpSwitchProfileSuccessType.type().name -> {
                // The callback runs only when asSuccess() yields a value; ucid stays null if the
                // response carries none.
                response.ngpSwitchProfile.asSuccess()?.let {
                    responseCallback.onProfileSwitchRequestDone(
                        status = com.netflix.mediaclient.android.app.SdkStatuses.OK,
                        userInfo = ProfileInfo(
                            gamerProfileId = it.profile().gamerProfileId,
                            loggingId = it.profile().loggingId,
                            accessToken = it.token().accessToken,
                            ucid = it.ucid()?.ucid
                        )
                    )
                }
            }
            NgpSwitchProfileFailureType.type().name -> {
                // The server's failure status and message are turned into a Status by
                // ProfileSwitchStatusMapper.
                response.ngpSwitchProfile.asFailure()?.let {
                    Log.NoConnectionError(logTag, "Profile switch failed: ${it.status()}, ${NgpSwitchProfileFailureType.type().name}")
                    notifyStatus(
                        ProfileSwitchStatusMapper.toStatus(
                            status = it.status(),
                            message = it.message()
                        )
                    )
                }
            }
            else -> {
                Log.NoConnectionError(logTag, "Profile switch failed: ${response.ngpSwitchProfile?.__typename}")
                // Unrecognised or missing types are reported as if the server had sent UNKNOWN__
                // with no message.
                notifyStatus(ProfileSwitchStatusMapper.toStatus(status = SwitchProfileFailureStatus.UNKNOWN__, message = null))
            }
        }
    }

    companion object {
        private val logTag = "nf_ProfileSwitchRequest"
    }
}
