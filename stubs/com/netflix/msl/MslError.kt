// Stand-in for the message-security layer's error codes (no cryptography).
package com.netflix.msl

/** An MSL error: numeric code and message. */
class MslError(val code: Int, val message: String) {
    override fun toString(): String = "$code: $message"

    companion object {
        /** The entity-authentication scheme is not supported for this identity. */
        @JvmField
        val ENTITYAUTH_SCHEME_NOT_SUPPORTED = MslError(5003, "Entity authentication scheme not supported")
    }
}
