package com.netflix.nfgsdk.internal.playeridentity

import com.apollographql.apollo3.exception.ApolloHttpException
import com.apollographql.apollo3.exception.ApolloNetworkException
import java.io.IOException

/**
 * Result kinds of the game handle requests (availability check and save).
 */
enum class HandleRequestStatus {
    Ok,
    NetworkError,
    ServerInternalError,
    ServerUnavailableError,
    Unknown,
    ModerationError,
    UnavailableError,
    ValidationError;

    companion object {
        /** The kind for a status name the server sent; an unknown or missing name is [Unknown]. */
        fun fromServerStatus(status: String?): HandleRequestStatus = when (status) {
            "OK" -> Ok
            "UNAVAILABLE" -> UnavailableError
            "MODERATION" -> ModerationError
            "VALIDATION" -> ValidationError
            else -> Unknown
        }

        /** The kind for a failed request: no network, or the server's HTTP status. */
        fun fromFailure(e: Throwable): HandleRequestStatus = when {
            e is ApolloNetworkException || e is IOException -> NetworkError
            e is ApolloHttpException && e.statusCode == 503 -> ServerUnavailableError
            e is ApolloHttpException && e.statusCode >= 500 -> ServerInternalError
            else -> Unknown
        }
    }
}
