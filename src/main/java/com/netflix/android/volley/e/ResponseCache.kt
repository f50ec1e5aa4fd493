package com.netflix.android.volley.e

import com.netflix.msl.client.j.AuthFailureError
import java.util.concurrent.ConcurrentHashMap

/** The request queue's in-memory cache of answers, by cache key. */
class ResponseCache {
    private val entries = ConcurrentHashMap<String, AuthFailureError>()

    fun get(key: String): AuthFailureError? = entries[key]

    fun put(key: String, response: AuthFailureError) {
        entries[key] = response
    }

    fun clear() = entries.clear()
}
