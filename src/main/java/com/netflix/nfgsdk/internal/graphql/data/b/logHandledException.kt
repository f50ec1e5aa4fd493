package com.netflix.nfgsdk.internal.graphql.data.b

import com.apollographql.apollo3.api.ObjectType

/** Schema type NGPSwitchProfileSuccess. */
class logHandledException {
    companion object AuthFailureError {
        private val type = ObjectType.Builder("NGPSwitchProfileSuccess").build()

        fun NetworkError(): ObjectType = type
    }
}
