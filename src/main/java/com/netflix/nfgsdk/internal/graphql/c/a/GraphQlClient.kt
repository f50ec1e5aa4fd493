package com.netflix.nfgsdk.internal.graphql.c.a

import com.apollographql.apollo3.exception.ApolloNetworkException
import com.netflix.mediaclient.service.d.NetworkAgent
import com.netflix.nfgsdk.internal.graphql.impl.request.NetflixApolloMslVolleyRequest
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * The GraphQL client: posts request bodies to [apiUrl] as MSL requests through the network agent
 * and suspends until the answer's body arrives.
 */
class GraphQlClient(private val apiUrl: String, private val networkAgent: NetworkAgent) {

    /**
     * A request the network agent holds (the MSL agent is not ready yet) is waited for; one it
     * refuses (unknown profile guid) fails at once.
     */
    suspend fun post(operationName: String, body: String, profileGuid: String?, authorized: Boolean): String = try {
        withTimeout(ANSWER_TIMEOUT_MS) {
            suspendCancellableCoroutine { continuation ->
                val request = NetflixApolloMslVolleyRequest(apiUrl, operationName, body, profileGuid, authorized) { answer, error ->
                    if (error != null) continuation.resumeWithException(error) else continuation.resume(answer.orEmpty())
                }
                continuation.invokeOnCancellation { request.cancel() }
                if (!networkAgent.sendRequest(request) && mslAgentReady()) {
                    request.cancel()
                    continuation.resumeWithException(ApolloNetworkException("$operationName not sent: no user-id token for profile $profileGuid"))
                }
            }
        }
    } catch (e: TimeoutCancellationException) {
        throw ApolloNetworkException("$operationName: no answer within $ANSWER_TIMEOUT_MS ms", e)
    }

    private fun mslAgentReady(): Boolean =
        (networkAgent as? com.netflix.mediaclient.service.AgentImpl)?.agentRepository
            ?.requireAgent(com.netflix.mediaclient.service.msl.MslAgent::class.java)?.isReady() == true

    companion object {
        private const val ANSWER_TIMEOUT_MS = 30_000L
    }
}
