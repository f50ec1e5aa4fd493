package com.netflix.android.volley.e

/** The global network throttle. */
object NetworkThrottle {
    /** Sets the limit in bits per second; -1 removes it. */
    @JvmStatic
    fun setLimit(bitsPerSecond: Long) = ThrottledInputStream.setLimit(bitsPerSecond)
}
