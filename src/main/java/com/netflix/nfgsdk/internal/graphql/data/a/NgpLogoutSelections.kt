/*
 * Builds the compiled selection tree of the ngpLogout field once, when the object is first used,
 * and selections() hands out that same list. The field has the NGPLogoutResult union type, with
 * NGPLogoutSuccess and NGPLogoutFailure as members. Its selections hold __typename and one inline
 * fragment per member, and each fragment selects __typename plus one non-null string: message on
 * success, reason on failure.
 */
package com.netflix.nfgsdk.internal.graphql.data.a

import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CompiledFragment
import com.apollographql.apollo3.api.CompiledSelection
import com.apollographql.apollo3.api.CustomScalarType
import com.apollographql.apollo3.api.ObjectType
import com.apollographql.apollo3.api.UnionType
import com.apollographql.apollo3.api.notNull

/** Selections of the NgpLogout mutation. */
object NgpLogoutSelections {
    private val success = ObjectType.Builder("NGPLogoutSuccess").build()
    private val failure = ObjectType.Builder("NGPLogoutFailure").build()
    /**
     * The union lists both object types, so either member may come back for ngpLogout.
     */
    private val result = UnionType("NGPLogoutResult", success, failure)
    private val string = CustomScalarType("String", "kotlin.String")

    /**
     * Builds a new non-null __typename field on each call; it is used three times below.
     */
    private fun typename() = CompiledField.Builder("__typename", string.notNull()).build()

    private val onSuccess: List<CompiledSelection> = listOf(
        typename(),
        CompiledField.Builder("message", string.notNull()).build(),
    )

    private val onFailure: List<CompiledSelection> = listOf(
        typename(),
        CompiledField.Builder("reason", string.notNull()).build(),
    )

    /**
     * The union-level __typename tells a reader which inline fragment applies, and each fragment's
     * possible-types list names only its own member.
     */
    private val ngpLogout: List<CompiledSelection> = listOf(
        typename(),
        CompiledFragment.Builder("NGPLogoutSuccess", listOf("NGPLogoutSuccess")).selections(onSuccess).build(),
        CompiledFragment.Builder("NGPLogoutFailure", listOf("NGPLogoutFailure")).selections(onFailure).build(),
    )

    /**
     * The root field is not wrapped in notNull, so ngpLogout may be null; this matches the
     * nullable() adapter in NgpLogoutAdapters.
     */
    private val root: List<CompiledSelection> = listOf(
        CompiledField.Builder("ngpLogout", result).selections(ngpLogout).build(),
    )

    fun selections(): List<CompiledSelection> = root
}
