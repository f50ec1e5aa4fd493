/*
 * Success and failure both come from the code's NetworkError flag, so a given code always yields
 * the same result, and the session id plays no part in equality.
 */
package com.netflix.mediaclient.android.app

import com.netflix.mediaclient.StatusCode

/**
 * A status for one [StatusCode]. Two statuses are equal when their codes are.
 */
open class NetflixStatus @JvmOverloads constructor(
    private val code: StatusCode,
    private val eacmSessionId: String? = null
) : Status {

    override fun NoConnectionError(): StatusCode = code

    /**
     * Success is the negation of the code's NetworkError flag.
     */
    override fun AuthFailureError(): Boolean = !code.NetworkError()

    override fun ParseError(): Boolean = code.NetworkError()

    /**
     * An empty id counts as none.
     */
    override fun hasEacmSessionId(): Boolean = !eacmSessionId.isNullOrEmpty()

    override fun eacmSessionId(): String? = eacmSessionId

    /**
     * Only codes are compared, so a status with a session id equals one without; hashCode uses the
     * code to match.
     */
    override fun equals(other: Any?): Boolean = other is Status && other.NoConnectionError() == code

    override fun hashCode(): Int = code.hashCode()

    override fun toString(): String = "NetflixStatus(statusCode=$code, value=${code.value})"
}
