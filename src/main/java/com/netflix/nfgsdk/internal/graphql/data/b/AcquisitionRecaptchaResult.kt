/*
 * Holds reCAPTCHA result values, with equals, hashCode and toString covering all three fields.
 * Each field defaults to Optional.Absent, which keeps an unset field distinct from one set to
 * null.
 */
package com.netflix.nfgsdk.internal.graphql.data.b

import com.apollographql.apollo3.api.Optional

class AcquisitionRecaptchaResult(
    val token: Optional<String?> = Optional.Absent,
    val error: Optional<String?> = Optional.Absent,
    val durationMs: Optional<Int?> = Optional.Absent,
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is AcquisitionRecaptchaResult) return false

        return this.token == other.token && this.error == other.error && this.durationMs == other.durationMs
    }

    /**
     * Combines the field hashes with multiplier 31, in the order equals compares them, so equal
     * instances get equal hashes.
     */
    override fun hashCode(): Int {
        var result = token.hashCode()
        result = 31 * result + error.hashCode()
        result = 31 * result + durationMs.hashCode()
        return result
    }

    override fun toString(): String {
        return "AcquisitionRecaptchaResult(token=$token, error=$error, durationMs=$durationMs)"
    }
}
