package com.netflix.nfgsdk.internal.graphql.impl

import com.apollographql.apollo3.api.Mutation
import com.apollographql.apollo3.api.Query
import com.netflix.nfgsdk.internal.graphql.c.GraphQlResponse

/** The GraphQL repository of the network agent, made with the agent's dependency names. */
class ParseError(
    private val client: com.netflix.nfgsdk.internal.graphql.impl.d.AuthFailureError,
    val agentDependencies: List<String>,
) : com.netflix.nfgsdk.internal.graphql.c.ParseError {

    override suspend fun <D : Mutation.Data> NoConnectionError(mutation: Mutation<D>, operationId: String, authorized: Boolean): GraphQlResponse<D> =
        client.execute(mutation, operationId, authorized)

    override suspend fun <D : Query.Data> NoConnectionError(query: Query<D>, operationId: String, authorized: Boolean): GraphQlResponse<D> =
        client.execute(query, operationId, authorized)
}
