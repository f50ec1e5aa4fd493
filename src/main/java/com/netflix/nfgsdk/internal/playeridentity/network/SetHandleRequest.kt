/*
 * Sends an authorized GraphQL mutation that saves a handle on a profile, and wraps the outcome in
 * a Result: a HandleRequestStatus, the handle the server reports, and an optional alert. Failures
 * other than coroutine cancellation are logged and become a Result with a status built from the
 * exception and no handle or alert, so callers inspect the result instead of catching.
 */
package com.netflix.nfgsdk.internal.playeridentity.network

import com.netflix.mediaclient.Log
import com.netflix.nfgsdk.internal.graphql.c.GraphQlRepository
import com.netflix.nfgsdk.internal.graphql.data.SetHandleMutation
import com.netflix.nfgsdk.internal.graphql.data.fragment.AlertFields
import com.netflix.nfgsdk.internal.playeridentity.HandleRequestStatus
import kotlinx.coroutines.CancellationException

/**
 * Saves [handle] on the profile [profileGuid].
 */
class SetHandleRequest(
    private val graphQlRepository: GraphQlRepository,
    private val handle: String,
    private val profileGuid: String,
) {
    suspend fun send(): Result = try {
        val answer = graphQlRepository.mutate(
            mutation = SetHandleMutation(handle),
            operationId = profileGuid,
            authorized = true
        ).dataAssertNoErrors().setHandle
        // The handle is read from the server's answer, not copied from the request, and it is null
        // when setHandle is absent.
        Result(HandleRequestStatus.fromServerStatus(answer?.status), answer?.handle, answer?.alert)
    } catch (e: CancellationException) {
        // This is rethrown so cancellation reaches the caller instead of becoming a failure
        // result.
        throw e
    } catch (e: Exception) {
        Log.NetworkError(TAG, "set handle failed: $e")
        Result(HandleRequestStatus.fromFailure(e), null, null)
    }

    /** [handle] is the handle the server saved. */
    class Result(private val status: HandleRequestStatus, val handle: String?, private val alertFields: AlertFields?) {
        /** The kind of answer. */
        fun status(): HandleRequestStatus = status

        /** The server's alert for a refusal. */
        fun alert(): AlertFields? = alertFields
    }

    companion object {
        const val TAG = "SetHandle"
    }
}
