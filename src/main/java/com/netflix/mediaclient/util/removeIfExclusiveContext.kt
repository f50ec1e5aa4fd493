package com.netflix.mediaclient.util

/**
 * String helpers.
 */
object removeIfExclusiveContext {
    /** Goes between a message and its error-code line. */
    @JvmField
    val ParseError: String = "\n"

    /** String.format with the default locale. */
    @JvmStatic
    fun NetworkError(template: String, vararg args: Any?): String = String.format(template, *args)

    /** True when [s] is null or empty. */
    @JvmStatic
    fun AuthFailureError(s: String?): Boolean = s.isNullOrEmpty()

    /** True when [s] is neither null nor empty. */
    @JvmStatic
    fun NoConnectionError(s: String?): Boolean = !AuthFailureError(s)

    /** Null-safe equality. */
    @JvmStatic
    fun NoConnectionError(a: String?, b: String?): Boolean = a == b
}
