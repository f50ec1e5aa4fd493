/*
 * Each call opens a connection through the network manager, arms a one-shot watchdog on the shared
 * timer, writes any body, reads the answer through the speed control and builds the response from
 * the status line and headers; the finally block cancels the watchdog and disconnects on every
 * path.
 */
package com.netflix.mediaclient.service.msl.volley

import android.content.Context
import com.netflix.android.volley.Request
import com.netflix.mediaclient.net.NetworkManager
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.SocketTimeoutException
import java.util.TreeMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The HTTP stack: one connection per request, opened by the network manager. An exchange that
 * takes longer than the request's timeout (else [timeoutMs]) is disconnected and fails with a
 * SocketTimeoutException. Bodies are read through the speed control.
 */
class HttpStack(private val context: Context, private val networkManager: NetworkManager, private val timeoutMs: Int) {

    @Throws(IOException::class)
    fun performRequest(request: Request<*>): com.netflix.msl.client.j.MslHttpResponse {
        // A request with a retry policy uses that policy's timeout; only a request without one
        // falls back to timeoutMs, e.g. no policy and timeoutMs 2500 gives 2500 ms.
        val timeout = request.retryPolicy?.timeoutMs ?: timeoutMs
        val connection = networkManager.openConnection(request.getUrl(), request.getHeaders(), "${context.packageName}/${request.javaClass.simpleName}")
        // Set by the watchdog before it disconnects, so the catch can turn the resulting
        // IOException into a SocketTimeoutException.
        val timedOut = AtomicBoolean(false)
        val watchdog = timer.schedule({
            timedOut.set(true)
            connection.disconnect()
        }, timeout.toLong(), TimeUnit.MILLISECONDS)
        try {
            request.getBody()?.let { body -> connection.getOutputStream().use { it.write(body) } }
            val body = readAll(com.netflix.android.volley.e.NetworkSpeedControl.wrap(connection.getInputStream()))
            val fields = connection.getHeaderFields()
            // Case-insensitive, so a header is found however the server cased its name; a repeated
            // header keeps only its last value.
            val headers = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
            for ((name, values) in fields) {
                if (name != null && values.isNotEmpty()) headers[name] = values.last()
            }
            // The status line is read from the null key, e.g. "HTTP/1.1 200 OK" splits to 200; a
            // missing or non-numeric code fails as IOException.
            val status = fields[null]?.firstOrNull()?.split(' ')?.getOrNull(1)?.toIntOrNull()
                ?: throw IOException("No HTTP status line")
            return com.netflix.msl.client.j.MslHttpResponse(status, body, headers, status == 304)
        } catch (e: IOException) {
            if (timedOut.get()) throw SocketTimeoutException("No answer within $timeout ms").apply { initCause(e) }
            throw e
        } finally {
            watchdog.cancel(false)
            connection.disconnect()
        }
    }

    /** Reads with read(byte[]), the call ThrottledInputStream limits. */
    private fun readAll(input: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        input.use {
            while (true) {
                val read = it.read(buffer)
                if (read < 0) break
                out.write(buffer, 0, read)
            }
        }
        return out.toByteArray()
    }

    companion object {
        /**
         * One daemon thread serves the watchdogs of every stack and does not keep the process
         * alive.
         */
        private val timer: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { Thread(it, "http-timeout").apply { isDaemon = true } }
    }
}
