package com.netflix.android.volley.e

/** The global network throttle. */
object NetworkError {
    /** Sets the limit in bits per second; -1 removes it. */
    @JvmStatic
    fun NetworkError(bitsPerSecond: Long) = ThrottledInputStream.setLimit(bitsPerSecond)
}
