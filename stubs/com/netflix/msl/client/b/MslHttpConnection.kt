// Stand-in for the message-security layer's HTTP connection contract.
package com.netflix.msl.client.b

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

interface MslHttpConnection {
    /** Response header fields; the null key holds the status line. */
    fun getHeaderFields(): Map<String?, List<String>>

    /** Response body. */
    fun getInputStream(): InputStream

    /** Request body. */
    @Throws(IOException::class)
    fun getOutputStream(): OutputStream

    /** Disconnects. */
    fun disconnect()
}
