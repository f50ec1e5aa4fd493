package com.netflix.android.volley.e

import com.netflix.msl.client.j.MslHttpResponse
import java.util.concurrent.ConcurrentHashMap

/** The request queue's in-memory cache of answers, by cache key. */
class ResponseCache {
    private val entries = ConcurrentHashMap<String, MslHttpResponse>()

    fun get(key: String): MslHttpResponse? = entries[key]

    fun put(key: String, response: MslHttpResponse) {
        entries[key] = response
    }

    fun clear() = entries.clear()
}
