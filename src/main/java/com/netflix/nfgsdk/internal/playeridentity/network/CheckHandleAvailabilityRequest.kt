/*
 * Sends an authorized GraphQL query asking whether a handle is free for a profile, and turns the
 * answer into a Result holding a HandleRequestStatus and an optional server alert. Any failure
 * other than coroutine cancellation is logged and also becomes a Result, so callers read status()
 * and alert() instead of catching exceptions.
 */
package com.netflix.nfgsdk.internal.playeridentity.network

import com.netflix.mediaclient.Log
import com.netflix.nfgsdk.internal.graphql.c.GraphQlRepository
import com.netflix.nfgsdk.internal.graphql.data.CheckHandleAvailabilityQuery
import com.netflix.nfgsdk.internal.graphql.data.fragment.AlertFields
import com.netflix.nfgsdk.internal.playeridentity.HandleRequestStatus
import kotlinx.coroutines.CancellationException

/**
 * Asks the server whether [handle] is free for the profile [profileGuid].
 */
class CheckHandleAvailabilityRequest(
    private val graphQlRepository: GraphQlRepository,
    private val handle: String,
    private val profileGuid: String,
) {
    suspend fun send(): Result = try {
        val answer = graphQlRepository.query(
            query = CheckHandleAvailabilityQuery(handle),
            operationId = profileGuid,
            authorized = true
        ).dataAssertNoErrors().checkHandleAvailability
        // A missing checkHandleAvailability field leaves answer null, and both the status and the
        // alert are then derived from null.
        Result(HandleRequestStatus.fromServerStatus(answer?.status), answer?.alert)
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the general catch, so a cancelled coroutine stops
        // instead of being reported as a failed check.
        throw e
    } catch (e: Exception) {
        Log.NetworkError(TAG, "check handle failed: $e")
        // A failure has no server alert, only a status built from the exception.
        Result(HandleRequestStatus.fromFailure(e), null)
    }

    class Result(private val status: HandleRequestStatus, private val alertFields: AlertFields?) {
        /** The kind of answer. */
        fun status(): HandleRequestStatus = status

        /** The server's alert for a refusal. */
        fun alert(): AlertFields? = alertFields
    }

    companion object {
        const val TAG = "CheckHandleAvailability"
    }
}
