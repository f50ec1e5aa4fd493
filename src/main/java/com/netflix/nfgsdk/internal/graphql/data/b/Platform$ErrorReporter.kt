package com.netflix.nfgsdk.internal.graphql.data.b

import com.apollographql.apollo3.api.ObjectType

/** Schema type NGPSwitchProfileFailure. */
class `Platform$ErrorReporter` {
    companion object ParseError {
        private val type = ObjectType.Builder("NGPSwitchProfileFailure").build()

        fun ParseError(): ObjectType = type
    }
}
