/*
 * Keeps one ObjectType for NGPSwitchProfileSuccess, built once in the companion and returned by
 * type().
 */
package com.netflix.nfgsdk.internal.graphql.data.b

import com.apollographql.apollo3.api.ObjectType

/** Schema type NGPSwitchProfileSuccess. */
class NgpSwitchProfileSuccessType {
    companion object {
        private val type = ObjectType.Builder("NGPSwitchProfileSuccess").build()

        fun type(): ObjectType = type
    }
}
