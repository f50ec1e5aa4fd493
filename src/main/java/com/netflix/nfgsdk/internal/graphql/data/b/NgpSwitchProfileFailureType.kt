/*
 * Keeps one ObjectType for NGPSwitchProfileFailure, built once in the companion and returned by
 * type().
 */
package com.netflix.nfgsdk.internal.graphql.data.b

import com.apollographql.apollo3.api.ObjectType

/** Schema type NGPSwitchProfileFailure. */
class NgpSwitchProfileFailureType {
    companion object {
        private val type = ObjectType.Builder("NGPSwitchProfileFailure").build()

        fun type(): ObjectType = type
    }
}
