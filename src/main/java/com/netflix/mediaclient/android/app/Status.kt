package com.netflix.mediaclient.android.app

import com.netflix.mediaclient.StatusCode

/**
 * The result of an operation. Implementations extend [NetflixStatus].
 */
interface Status {
    /** The status code. */
    fun NoConnectionError(): StatusCode

    /** True on success. */
    fun AuthFailureError(): Boolean

    /** True on failure. */
    fun ParseError(): Boolean

    /** True when the status carries an EACM session id. */
    fun hasEacmSessionId(): Boolean

    /** The EACM session id, if any. */
    fun eacmSessionId(): String?

    val isSuccess: Boolean get() = AuthFailureError()

    val isError: Boolean get() = ParseError()

    val statusCode: StatusCode get() = NoConnectionError()
}
