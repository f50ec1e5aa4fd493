/*
 * Serves GraphQlRepository by handing every mutation and query, with its operation id and
 * authorization flag, unchanged to GraphQlOperationExecutor. Both paths call the same execute, so
 * they differ only in the operation's data type. agentDependencies is only stored here.
 */
package com.netflix.nfgsdk.internal.graphql.impl

import com.apollographql.apollo3.api.Mutation
import com.apollographql.apollo3.api.Query
import com.netflix.nfgsdk.internal.graphql.c.GraphQlResponse

/** The GraphQL repository of the network agent, made with the agent's dependency names. */
class GraphQlRepositoryImpl(
    private val client: com.netflix.nfgsdk.internal.graphql.impl.d.GraphQlOperationExecutor,
    val agentDependencies: List<String>,
) : com.netflix.nfgsdk.internal.graphql.c.GraphQlRepository {

    override suspend fun <D : Mutation.Data> mutate(mutation: Mutation<D>, operationId: String, authorized: Boolean): GraphQlResponse<D> =
        client.execute(mutation, operationId, authorized)

    override suspend fun <D : Query.Data> query(query: Query<D>, operationId: String, authorized: Boolean): GraphQlResponse<D> =
        client.execute(query, operationId, authorized)
}
