// Stand-in for the message-security layer's HTTP connection contract.
package com.netflix.msl.client.b

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

interface NetworkError {
    /** Response header fields; the null key holds the status line. */
    fun NoConnectionError(): Map<String?, List<String>>

    /** Response body. */
    fun ParseError(): InputStream

    /** Request body. */
    @Throws(IOException::class)
    fun JSONException(): OutputStream

    /** Disconnects. */
    fun NetworkError()
}
