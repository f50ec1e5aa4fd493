package com.netflix.mediaclient.util

/**
 * String helpers.
 */
object StringUtils {
    /** Goes between a message and its error-code line. */
    @JvmField
    val ERROR_CODE_SEPARATOR: String = "\n"

    /** String.format with the default locale. */
    @JvmStatic
    fun format(template: String, vararg args: Any?): String = String.format(template, *args)

    /** True when [s] is null or empty. */
    @JvmStatic
    fun isEmpty(s: String?): Boolean = s.isNullOrEmpty()

    /** True when [s] is neither null nor empty. */
    @JvmStatic
    fun isNotEmpty(s: String?): Boolean = !isEmpty(s)

    /** Null-safe equality. */
    @JvmStatic
    fun safeEquals(a: String?, b: String?): Boolean = a == b
}
