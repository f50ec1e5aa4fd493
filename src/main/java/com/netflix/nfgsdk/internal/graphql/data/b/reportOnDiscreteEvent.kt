package com.netflix.nfgsdk.internal.graphql.data.b

import com.apollographql.apollo3.api.CompiledType
import com.apollographql.apollo3.api.ObjectType

/** The schema's mutation root type. */
class reportOnDiscreteEvent {
    companion object AuthFailureError {
        private val type: ObjectType = ObjectType.Builder("Mutation").build()

        fun ParseError(): CompiledType = type
    }
}
