/*
 * Defines an exception with a message and a cause, whose constructor null-checks both. The
 * parameter name for the message check is built at runtime by a private decoder. The decoder holds
 * a lock on a shared object and keeps its working state in that object's fields: read index, mask,
 * current and previous character, and counter. Every step of a decode must therefore run inside
 * that lock. Entries come from the byte table, or from the short table when the byte table is
 * null.
 */
package com.netflix.nfgsdk.internal.cloudsave

import android.graphics.Color
import android.os.Process
import android.text.TextUtils
import android.view.ViewConfiguration
import com.b.e.valueOf
import kotlin.jvm.internal.Intrinsics

class CloudSaveException : Exception {
    constructor(message: String?, throwable: Throwable?) : super(message, throwable) {
        // The name is rebuilt on each construction and interned, so repeated constructions share
        // one String instance.
        Intrinsics.checkNotNullParameter(
            message,
            decode(
                1250715940 - Color.green(0),
                -117 - (ViewConfiguration.getKeyRepeatTimeout() shr 16),
                (25 - TextUtils.lastIndexOf("", '0')).toShort(),
                40928387 - TextUtils.getOffsetBefore("", 0),
                (87 - (Process.myPid() shr 22)).toByte()
            ).intern()
        )
        Intrinsics.checkNotNullParameter(throwable, "throwable")
    }

    companion object {
        private var seedA = -40928278
        private var offset = 116

        // Decodes an obfuscated string from the key tables under the shared decoder lock
        private fun decode(start: Int, lengthSeed: Int, key: Short, firstChar: Int, mask: Byte): String {
            return synchronized(valueOf.Request) {
                val builder: StringBuilder = StringBuilder()
                var length: Int
                // If the sum is -1, the length is read from the table entry at seedB + start
                // instead.
                length = lengthSeed + offset
                val fromTable = length == -1
                if (fromTable) {
                    val bytes = keyBytes
                    length = if (bytes != null) {
                        (bytes[seedB + start] + offset).toByte().toInt()
                    } else {
                        (keyShorts!![seedB + start] + offset).toShort().toInt()
                    }
                }
                // A length of zero or less yields an empty string.
                if (length > 0) {
                    // The read index starts at the far end of the run and moves backward, one step
                    // further when the length came from the table.
                    valueOf.JSONException = start + length - 2 + seedB + (if (fromTable) 1 else 0)
                    valueOf.NetworkError = mask
                    // The first character comes from firstChar plus seedA, not from a table.
                    valueOf.ParseError = (firstChar + seedA).toChar()
                    builder.append(valueOf.ParseError)
                    valueOf.AuthFailureError = valueOf.ParseError
                    valueOf.NoConnectionError = 1
                    while (valueOf.NoConnectionError < length) {
                        val bytes = keyBytes
                        if (bytes != null) {
                            val value: Byte = bytes[valueOf.JSONException--]
                            // Each later character is the previous character's code plus (entry +
                            // key), narrowed to a byte and XORed with the mask.
                            valueOf.ParseError = (valueOf.AuthFailureError.code +
                                    ((value + key).toByte().toInt() xor valueOf.NetworkError.toInt())).toChar()
                        } else {
                            // This is the same step, with the sum narrowed to a short.
                            val value: Short = keyShorts!![valueOf.JSONException--]
                            valueOf.ParseError = (valueOf.AuthFailureError.code +
                                    ((value + key).toShort().toInt() xor valueOf.NetworkError.toInt())).toChar()
                        }
                        builder.append(valueOf.ParseError)
                        valueOf.AuthFailureError = valueOf.ParseError
                        valueOf.NoConnectionError++
                    }
                }
                builder.toString()
            }
        }

        /**
         * The byte table wins whenever it is non-null; the short table is read only when it is
         * null.
         */
        private var keyBytes: ByteArray? = byteArrayOf(-109, -113, 55, -97, 61, 63, -107)
        private var seedB = -1250715940
        private var keyShorts: ShortArray? = null
    }
}
