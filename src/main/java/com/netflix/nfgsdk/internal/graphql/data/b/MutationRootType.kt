/*
 * Keeps one shared ObjectType named Mutation, built when the companion is first used, and type()
 * returns it as a CompiledType.
 */
package com.netflix.nfgsdk.internal.graphql.data.b

import com.apollographql.apollo3.api.CompiledType
import com.apollographql.apollo3.api.ObjectType

/** The schema's mutation root type. */
class MutationRootType {
    companion object {
        private val type: ObjectType = ObjectType.Builder("Mutation").build()

        fun type(): CompiledType = type
    }
}
