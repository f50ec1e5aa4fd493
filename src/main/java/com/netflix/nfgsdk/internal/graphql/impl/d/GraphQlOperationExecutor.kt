/*
 * Runs one Apollo operation by composing its JSON request into an in-memory buffer, posting that
 * text through GraphQlClient under the operation's name, and parsing the answer with the
 * operation's own adapter into a GraphQlResponse. Failures are turned into Apollo exceptions on
 * the way out. Cancellation and existing Apollo exceptions pass through unchanged. A Volley error
 * that carries a server response becomes an HTTP exception with its status, and anything else
 * becomes a network exception.
 */
package com.netflix.nfgsdk.internal.graphql.impl.d

import com.apollographql.apollo3.api.Operation
import com.apollographql.apollo3.api.composeJsonRequest
import com.apollographql.apollo3.api.json.BufferedSinkJsonWriter
import com.apollographql.apollo3.api.parseJsonResponse
import com.apollographql.apollo3.exception.ApolloException
import com.apollographql.apollo3.exception.ApolloHttpException
import com.apollographql.apollo3.exception.ApolloNetworkException
import com.netflix.mediaclient.net.WrappedVolleyIOException
import com.netflix.nfgsdk.internal.graphql.c.GraphQlResponse
import kotlinx.coroutines.CancellationException
import okio.Buffer

/** Runs an Apollo operation over the GraphQL client: JSON request out, parsed answer back. */
class GraphQlOperationExecutor(private val client: com.netflix.nfgsdk.internal.graphql.c.a.GraphQlClient) {

    suspend fun <D : Operation.Data> execute(operation: Operation<D>, operationId: String, authorized: Boolean): GraphQlResponse<D> {
        // flush() pushes the writer's pending bytes into the buffer; without it readUtf8 could
        // miss the end of the request.
        val buffer = Buffer()
        BufferedSinkJsonWriter(buffer).apply {
            operation.composeJsonRequest(this)
            flush()
        }
        val answer = try {
            // An empty operationId is passed on as null.
            client.post(operation.name(), buffer.readUtf8(), operationId.ifEmpty { null }, authorized)
        } catch (e: CancellationException) {
            // CancellationException is an Exception, so it must be rethrown here; otherwise the
            // last catch would wrap coroutine cancellation as a network error.
            throw e
        } catch (e: ApolloException) {
            throw e
        } catch (e: Exception) {
            throw e.toApolloException()
        }
        return GraphQlResponse(operation.parseJsonResponse(answer))
    }

    /**
     * For example, a WrappedVolleyIOException whose server error has status 503 becomes
     * ApolloHttpException(503) with message "HTTP 503". Any other exception becomes
     * ApolloNetworkException, using its message or, if there is none, its class's simple name.
     */
    private fun Exception.toApolloException(): ApolloException {
        val serverError = (this as? WrappedVolleyIOException)?.serverError
            ?: return ApolloNetworkException(message ?: javaClass.simpleName, this)
        val status = serverError.networkResponse.statusCode
        return ApolloHttpException(status, emptyList(), null, "HTTP $status", this)
    }
}
