/*
 * Refuses a request with IOException unless an active network is connected, otherwise hands it to
 * the HTTP stack and logs the status, body size and elapsed time before returning the stack's
 * response unchanged.
 */
package com.netflix.mediaclient.service.d

import android.content.Context
import android.net.ConnectivityManager
import android.os.SystemClock
import com.netflix.android.volley.Request
import com.netflix.mediaclient.Log
import java.io.IOException

/** The request queue's network: checks connectivity, then sends each request through the HTTP stack. */
class RequestNetwork(private val context: Context, private val stack: com.netflix.mediaclient.service.msl.volley.HttpStack) {

    @Throws(IOException::class)
    fun performRequest(request: Request<*>): com.netflix.msl.client.j.MslHttpResponse {
        // A missing ConnectivityManager or no active network counts as offline, the same as a
        // disconnected one.
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (connectivity?.activeNetworkInfo?.isConnected != true) {
            throw IOException("No network connection")
        }
        // elapsedRealtime is monotonic, so clock changes do not skew the logged duration.
        val start = SystemClock.elapsedRealtime()
        val response = stack.performRequest(request)
        Log.d(TAG, "${request.javaClass.simpleName}: HTTP ${response.statusCode}, ${response.data?.size ?: 0} bytes in ${SystemClock.elapsedRealtime() - start} ms")
        return response
    }

    companion object {
        private const val TAG = "nf_network"
    }
}
