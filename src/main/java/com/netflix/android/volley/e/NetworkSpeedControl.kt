package com.netflix.android.volley.e

import java.io.InputStream

/** Network speed control: once turned on, response streams are read through ThrottledInputStream. */
object NetworkSpeedControl {
    @Volatile
    private var enabled = false

    /** Turns speed control on. */
    @JvmStatic
    fun enable() {
        enabled = true
    }

    @JvmStatic
    fun wrap(input: InputStream): InputStream = if (enabled) ThrottledInputStream.wrap(input) else input
}
