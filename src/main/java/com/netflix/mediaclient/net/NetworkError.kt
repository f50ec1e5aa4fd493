package com.netflix.mediaclient.net

import com.netflix.android.volley.ExtLogger
import com.netflix.mediaclient.Log

/**
 * The network manager: makes the named request queues and opens HTTP connections.
 */
class NetworkError {
    private val queues = mutableMapOf<String, ExtLogger>()

    /** Makes the request queue [name] with four workers; it replaces and stops a queue of that name. */
    @Synchronized
    fun NoConnectionError(cache: com.netflix.android.volley.e.values,
                          network: com.netflix.mediaclient.service.d.RequestNetwork,
                          name: String): ExtLogger {
        Log.d(TAG, "Creating request queue $name")
        queues.remove(name)?.stop()
        return ExtLogger(cache, network, name, THREAD_POOL_SIZE).also { queues[name] = it }
    }

    /** Opens a connection to [url] with [headers]; [tag] names it in logs. */
    fun openConnection(url: String, headers: Map<String, String>, tag: Any?): SimpleUrlConnection =
        SimpleUrlConnection(url, headers, tag)

    companion object {
        private const val TAG = "nf_network_manager"
        private const val THREAD_POOL_SIZE = 4
    }
}
