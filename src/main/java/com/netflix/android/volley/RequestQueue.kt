/*
 * Workers block on one shared LinkedBlockingQueue and each takes the next request. A request that
 * allows caching is answered from the cache when it has an entry. Otherwise it goes to the network
 * and the answer is stored. The result is delivered unless the request was canceled. Failures are
 * logged and delivered as errors.
 */
package com.netflix.android.volley

import com.netflix.mediaclient.Log
import java.util.concurrent.LinkedBlockingQueue

/**
 * The data request queue: [threadPoolSize] worker threads, started by [start], take the
 * requests added with [add] and send them through the network.
 */
class RequestQueue(
    private val cache: com.netflix.android.volley.e.ResponseCache,
    private val network: com.netflix.mediaclient.service.d.RequestNetwork,
    private val name: String,
    private val threadPoolSize: Int,
) {
    private val queue = LinkedBlockingQueue<Request<*>>()
    private val workers = mutableListOf<Thread>()

    /** Starts the workers; a running queue is stopped first. */
    @Synchronized
    fun start() {
        // Interrupts any old workers so a restart does not add a second set; requests still queued
        // stay for the new workers.
        stop()
        repeat(threadPoolSize) { index ->
            workers += Thread({ work() }, "$name-request-$index").apply {
                // Daemon workers do not keep the process alive.
                isDaemon = true
                start()
            }
        }
    }

    @Synchronized
    fun stop() {
        workers.forEach { it.interrupt() }
        workers.clear()
    }

    /** Adds a request; it is sent once a worker is free. */
    fun add(request: Request<*>): Request<*> {
        queue.add(request)
        return request
    }

    private fun work() {
        while (true) {
            val request = try {
                queue.take()
            } catch (e: InterruptedException) {
                // An interrupt from stop ends this worker while it waits.
                return
            }
            if (!request.isCanceled()) {
                process(request)
            }
        }
    }

    private fun process(request: Request<*>) {
        try {
            val cached = if (request.shouldCache()) cache.get(request.getCacheKey()) else null
            val response = cached ?: network.performRequest(request)
            // Only answers from the network are stored, so a cache hit is never written again.
            if (cached == null && request.shouldCache()) {
                cache.put(request.getCacheKey(), response)
            }
            // A cancel can arrive during the network call, so it is checked again before delivery.
            if (!request.isCanceled()) request.deliver(response)
        } catch (e: Exception) {
            // safeUrl keeps a failing getUrl from throwing out of this catch.
            Log.w(TAG, e, "Request ${request.javaClass.simpleName} to ${safeUrl(request)} failed")
            if (!request.isCanceled()) request.deliverError(e)
        }
    }

    private fun safeUrl(request: Request<*>): String = try { request.getUrl() } catch (e: Exception) { "?" }

    companion object {
        private const val TAG = "nf_request_queue"
    }
}
