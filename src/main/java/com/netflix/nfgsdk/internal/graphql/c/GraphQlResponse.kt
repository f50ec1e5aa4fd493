package com.netflix.nfgsdk.internal.graphql.c

import com.apollographql.apollo3.api.ApolloResponse
import com.apollographql.apollo3.api.Error
import com.apollographql.apollo3.api.Operation

/** A parsed GraphQL answer. */
class GraphQlResponse<D : Operation.Data>(private val response: ApolloResponse<D>) {
    val data: D? get() = response.data
    val errors: List<Error>? get() = response.errors

    fun hasErrors(): Boolean = response.hasErrors()

    /** The data; throws an ApolloException when the answer has errors or no data. */
    fun dataAssertNoErrors(): D = response.dataAssertNoErrors
}
