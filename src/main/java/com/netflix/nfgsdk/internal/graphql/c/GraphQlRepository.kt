package com.netflix.nfgsdk.internal.graphql.c

import com.apollographql.apollo3.api.Mutation
import com.apollographql.apollo3.api.Query

/**
 * The GraphQL repository. [operationId] is the profile guid the call acts for: the request names
 * it, the MSL agent attaches the user-id token it holds for it, and the request is not sent when
 * the MSL agent knows no such user ("" = the MSL agent's current user). [authorized] = false sends
 * no token (sign-in, login configuration). Transport failures throw ApolloNetworkException, HTTP
 * statuses of 400 and above ApolloHttpException.
 */
interface GraphQlRepository {
    suspend fun <D : Mutation.Data> mutate(mutation: Mutation<D>, operationId: String = "", authorized: Boolean = true): GraphQlResponse<D>

    suspend fun <D : Query.Data> query(query: Query<D>, operationId: String = "", authorized: Boolean = true): GraphQlResponse<D>
}
