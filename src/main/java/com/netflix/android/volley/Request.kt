package com.netflix.android.volley

import com.netflix.msl.client.j.MslHttpResponse

/**
 * A request the queue sends: where to, with which headers and body, and how its answer is parsed
 * and delivered. Answers and errors are delivered on the queue's worker thread.
 */
abstract class Request<T>(private val url: String?) {
    @Volatile
    private var canceled = false

    /** Timeout policy; null means the HTTP stack's default. */
    var retryPolicy: com.netflix.msl.client.d.RequestTimeoutPolicy? = null

    open fun getUrl(): String = url ?: throw IllegalStateException("${javaClass.simpleName} has no URL")

    open fun getHeaders(): Map<String, String> = emptyMap()

    open fun getBody(): ByteArray? = null

    /** Only answers of requests that say so are kept in the queue's cache. */
    open fun shouldCache(): Boolean = false

    open fun getCacheKey(): String = getUrl()

    fun cancel() {
        canceled = true
    }

    fun isCanceled(): Boolean = canceled

    protected abstract fun parseNetworkResponse(response: MslHttpResponse): T

    protected abstract fun deliverResponse(response: T)

    abstract fun deliverError(error: Exception)

    /** Parses [response] and delivers the result; a parse failure is delivered as an error. */
    fun deliver(response: MslHttpResponse) {
        val parsed = try {
            parseNetworkResponse(response)
        } catch (e: Exception) {
            deliverError(e)
            return
        }
        deliverResponse(parsed)
    }
}
