/*
 * Keeps one shared Gson instance for callers to reuse.
 */
package com.netflix.mediaclient.util

import com.google.gson.Gson

object GsonUtil {
    private val gson = Gson()

    @JvmStatic
    fun getGson(): Gson = gson
}
