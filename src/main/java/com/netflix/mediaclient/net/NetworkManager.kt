package com.netflix.mediaclient.net

import com.netflix.android.volley.RequestQueue
import com.netflix.mediaclient.Log

/**
 * The network manager: makes the named request queues and opens HTTP connections.
 */
class NetworkManager {
    private val queues = mutableMapOf<String, RequestQueue>()

    /** Makes the request queue [name] with four workers; it replaces and stops a queue of that name. */
    @Synchronized
    fun createRequestQueue(cache: com.netflix.android.volley.e.ResponseCache,
                          network: com.netflix.mediaclient.service.d.RequestNetwork,
                          name: String): RequestQueue {
        Log.d(TAG, "Creating request queue $name")
        queues.remove(name)?.stop()
        return RequestQueue(cache, network, name, THREAD_POOL_SIZE).also { queues[name] = it }
    }

    /** Opens a connection to [url] with [headers]; [tag] names it in logs. */
    fun openConnection(url: String, headers: Map<String, String>, tag: Any?): SimpleUrlConnection =
        SimpleUrlConnection(url, headers, tag)

    companion object {
        private const val TAG = "nf_network_manager"
        private const val THREAD_POOL_SIZE = 4
    }
}
