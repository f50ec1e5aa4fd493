package com.netflix.mediaclient

import android.content.Intent
import com.netflix.mediaclient.util.StringUtils
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import kotlin.jvm.JvmStatic

/**
 * Wrapper for the Android common logging library (android.util.Log)
 */
object Log {
    private var enabled = false

    /**
     * True if logging is allowed; False if logging is suppressed.
     *
     * @return The logging status
     */
    @JvmStatic
    val isLoggable: Boolean
        get() = enabled

    init {
        enabled = true
    }

    /**
     * Turns logging off.
     */
    @JvmStatic
    fun disable() {
        enabled = false
    }

    private fun describeIntent(intent: Intent): String {
        val uri: String? = intent.dataString
        var decoded: String
        val data = ""
        val extras: String
        var categories = ""
        if (uri != null) {
            decoded = try {
                URLDecoder.decode(uri, "utf-8")
            } catch (re: UnsupportedEncodingException) {
                "UnsupportedEncodingException: " + intent.dataString
            } catch (iae: IllegalArgumentException) {
                "IllegalArgumentException: " + intent.dataString
            }

        } else {
            decoded = data
        }
        if (intent.categories != null) {
            categories = intent.categories.toString()
        }
        extras = if (intent.extras != null) {
            intent.extras.toString()
        } else {
            data
        }

        return """
            Intent
                action: ${intent.action}
                uri: $uri
                decodedUri: $decoded
                categories: $categories
                extras: $extras
        """.trimIndent()
    }

    /**
     * Send an [android.util.Log.ERROR] log message.
     *
     * @param tag Used to identify the source of a log message.
     * It usually identifies the class or activity where the log call occurs.
     * @param ex An exception to log
     */
    @JvmStatic
    fun e(tag: String?, ex: Exception) {
        e(tag, ex, "Exception msg: " + ex.message, *emptyArray<Any>())
    }

    /**
     * Send a [android.util.Log.VERBOSE] log message.
     *
     * @param tag Used to identify the source of a log message.
     * It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    @JvmStatic
    fun v(tag: String?, msg: String): Int {
        if (enabled) {
            return android.util.Log.v(tag, msg)
        }
        return 0
    }

    /**
     * Send a printf-formatted [android.util.Log.VERBOSE] log message.
     *
     * @param tag Used to identify the source of a log message.
     * It usually identifies the class or activity where the log call occurs.
     * @param messageTemplate A format string for the message you would like logged.
     * @param args Arguments referenced by the format specifiers in the format
     * string.
     */
    @JvmStatic
    fun v(tag: String?, messageTemplate: String, vararg args: Any?): Int {
        return v(tag, StringUtils.format(messageTemplate, *args))
    }

    /**
     * Like v(String, String),
     * but logs stack trace provided with a Throwable.
     *
     * @param tag Used to identify the source of a log message.
     * It usually identifies the class or activity where the log call occurs.
     * @param tr An exception to log
     * @param msg The message you would like logged.
     */
    @JvmStatic
    fun v(tag: String?, tr: Throwable, msg: String?): Int {
        if (enabled) {
            return android.util.Log.v(tag, msg, tr)
        } else {
            return 0
        }
    }

    /**
     * Send a [android.util.Log.DEBUG] log message.
     *
     * @param tag Used to identify the source of a log message.
     * It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    @JvmStatic
    fun d(tag: String?, msg: String): Int {
        return if (enabled) {
            android.util.Log.d(tag, msg)
        } else {
            0
        }
    }

    /**
     * Like d(String, String),
     * but logs stack trace provided with a Throwable.
     *
     * @param tag Used to identify the source of a log message.
     * It usually identifies the class or activity where the log call occurs.
     * @param tr An exception to log
     * @param msg The message you would like logged.
     */
    @JvmStatic
    fun d(tag: String?, tr: Throwable, msg: String?): Int {
        if (enabled) {
            return android.util.Log.d(tag, msg, tr)
        } else {
            return 0
        }
    }

    /**
     * Send a printf-formatted [android.util.Log.DEBUG] log message.
     *
     * @param tag Used to identify the source of a log message.
     * It usually identifies the class or activity where the log call occurs.
     * @param messageTemplate A format string for the message you would like logged.
     * @param args Arguments referenced by the format specifiers in the format
     * string.
     */
    @JvmStatic
    fun d(tag: String?, messageTemplate: String, vararg args: Any?): Int {
        return d(tag, StringUtils.format(messageTemplate, *args))
    }

    /**
     * Send a debug log message along with the extracted content of an Intent.
     */
    @JvmStatic
    fun d(tag: String?, msg: String, intent: Intent) {
        d(tag, msg)
        d(tag, Log.describeIntent(intent))
    }

    /**
     * Send an [android.util.Log.INFO] log message.
     *
     * @param tag Used to identify the source of a log message.
     * It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    @JvmStatic
    fun i(tag: String?, msg: String): Int {
        return if (enabled) {
            android.util.Log.i(tag, msg)
        } else {
            0
        }
    }

    /**
     * Send a printf-formatted [android.util.Log.INFO] log message.
     *
     * @param tag Used to identify the source of a log message.
     * It usually identifies the class or activity where the log call occurs.
     * @param messageTemplate A format string for the message you would like logged.
     * @param args Arguments referenced by the format specifiers in the format
     * string.
     */
    @JvmStatic
    fun i(tag: String?, messageTemplate: String, vararg args: Any?): Int {
        return i(tag, StringUtils.format(messageTemplate, *args))
    }

    /**
     * Like [i]
     * but logs stack trace provided with a Throwable.
     *
     * @param tag Used to identify the source of a log message.
     * It usually identifies the class or activity where the log call occurs.
     * @param tr  An exception to log
     * @param msg The message you would like logged.
     */
    @JvmStatic
    fun i(tag: String?, tr: Throwable, msg: String?): Int {
        return if (enabled) {
            android.util.Log.i(tag, msg, tr)
        } else {
            0
        }
    }

    /**
     * Send a [android.util.Log.WARN] log message.
     *
     * @param tag Used to identify the source of a log message.
     * It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    @JvmStatic
    fun w(tag: String?, msg: String): Int {
        return if (enabled) {
            android.util.Log.w(tag, msg)
        } else {
            0
        }
    }

    /**
     * Send a printf-formatted [android.util.Log.WARN] log message.
     *
     * @param tag Used to identify the source of a log message.
     * It usually identifies the class or activity where the log call occurs.
     * @param messageTemplate A format string for the message you would like logged.
     * @param args Arguments referenced by the format specifiers in the format
     * string.
     */
    @JvmStatic
    fun w(tag: String?, messageTemplate: String, vararg args: Any?): Int {
        return w(tag, StringUtils.format(messageTemplate, *args))
    }

    /**
     * Like [w],
     * but logs stack trace provided with a Throwable.
     *
     * @param tag Used to identify the source of a log message.
     * It usually identifies the class or activity where the log call occurs.
     * @param tr  An exception to log
     * @param msg The message you would like logged.
     */
    @JvmStatic
    fun w(tag: String?, tr: Throwable, msg: String?): Int {
        return if (enabled) {
            android.util.Log.w(tag, msg, tr)
        } else {
            0
        }
    }

    /**
     * Send an [android.util.Log.ERROR] log message.
     *
     * @param tag Used to identify the source of a log message.
     * It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    @JvmStatic
    fun e(tag: String?, msg: String): Int {
        return if (enabled xor true) {
            0
        } else {
            android.util.Log.e(tag, msg)
        }
    }

    /**
     * Like e(String, String),
     * but logs stack trace provided with a Throwable.
     *
     * @param tag Used to identify the source of a log message.
     * It usually identifies the class or activity where the log call occurs.
     * @param tr  An exception to log
     * @param msg The message you would like logged.
     */
    @JvmStatic
    fun e(tag: String?, tr: Throwable, msg: String?): Int {
        return if (enabled) {
            android.util.Log.e(tag, msg, tr)
        } else {
            0
        }
    }

    /**
     * Send a printf-formatted [android.util.Log.ERROR] log message.
     *
     * @param tag Used to identify the source of a log message.
     * It usually identifies the class or activity where the log call occurs.
     * @param messageTemplate A format string for the message you would like logged.
     * @param args Arguments referenced by the format specifiers in the format
     * string.
     */
    @JvmStatic
    fun e(tag: String?, messageTemplate: String, vararg args: Any?): Int {
        return e(tag, StringUtils.format(messageTemplate, *args))
    }

    /**
     * Like [e] with a format string, but logs stack trace provided with a Throwable.
     */
    @JvmStatic
    fun e(tag: String?, tr: Throwable, messageTemplate: String, vararg args: Any?): Int {
        return e(tag, tr, msg = StringUtils.format(messageTemplate, *args))
    }

    /**
     * Send a long message to the log.  If the message is longer than 4000
     * characters, it will be split into chunks and sent to the log
     * as sequential V level log messages.
     *
     * @param tag Used to identify the source of a log message.
     * It usually identifies the class or activity where the log call occurs.
     * @param s A string containing the message you would like logged
     */
    @JvmStatic
    fun logLong(tag: String?, s: String?) {
        if (s == null) {
            return
        } else {
            if (s.length > 4000) {
                var i = 0
                while (true) {
                    val chunk: String
                    val end = (i + 1) * 4000
                    if (end >= s.length) {
                        chunk = s.substring(i * 4000)
                        v(tag, chunk)
                    } else {
                        chunk = s.substring(i * 4000, end)
                        v(tag, chunk)
                    }
                    if (end >= s.length) {
                        break
                    } else {
                        i++
                    }
                }
            } else {
                v(tag, s)
            }
        }
    }

    /**
     * Returns a useful string for a stack trace given a throwable,
     * or an empty string if it is null.
     */
    @JvmStatic
    fun stackTraceOf(e: Throwable?): String {
        return if (e == null) {
            ""
        } else {
            android.util.Log.getStackTraceString(e)
        }
    }

    // Short names used across the SDK, each joined to one level above.

    @JvmStatic
    fun JSONException(): Boolean = isLoggable

    @JvmStatic
    fun AuthFailureError(tag: String?, msg: String): Int = v(tag, msg)

    @JvmStatic
    fun NetworkError(tag: String?, msg: String): Int = d(tag, msg)

    @JvmStatic
    fun ParseError(tag: String?, msg: String): Int = i(tag, msg)

    @JvmStatic
    fun JSONException(tag: String?, msg: String): Int = w(tag, msg)

    @JvmStatic
    fun NoConnectionError(tag: String?, msg: String): Int = e(tag, msg)

    @JvmStatic
    fun AuthFailureError(tag: String?, messageTemplate: String, vararg args: Any?): Int = d(tag, messageTemplate, *args)

    @JvmStatic
    fun ParseError(tag: String?, messageTemplate: String, vararg args: Any?): Int = i(tag, messageTemplate, *args)

    @JvmStatic
    fun NetworkError(tag: String?, messageTemplate: String, vararg args: Any?): Int = w(tag, messageTemplate, *args)

    @JvmStatic
    fun NoConnectionError(tag: String?, messageTemplate: String, vararg args: Any?): Int = e(tag, messageTemplate, *args)

    @JvmStatic
    fun AuthFailureError(tag: String?, tr: Throwable, msg: String): Int = d(tag, tr, msg)

    @JvmStatic
    fun ParseError(tag: String?, tr: Throwable, msg: String): Int = w(tag, tr, msg)

    @JvmStatic
    fun NoConnectionError(tag: String?, tr: Throwable, msg: String): Int = e(tag, tr, msg = msg)

    @JvmStatic
    fun ParseError(tag: String?, tr: Throwable, messageTemplate: String, vararg args: Any?): Int = e(tag, tr, messageTemplate, *args)

    @JvmStatic
    fun JSONException(tag: String?, msg: String, intent: Intent) = d(tag, msg, intent)

    @JvmStatic
    fun NetworkError(t: Throwable?): String = stackTraceOf(t)

    @JvmStatic
    fun getStackTraceString(t: Throwable?): String = stackTraceOf(t)
}
