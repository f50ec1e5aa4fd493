package com.netflix.mediaclient.util

import com.netflix.mediaclient.service.d.NetworkAgent
import com.netflix.nfgsdk.internal.graphql.c.a.GraphQlClient

/** The GraphQL client for [apiUrl] on top of the network agent. */
fun createGraphQlClient(apiUrl: String, networkAgent: NetworkAgent): GraphQlClient = GraphQlClient(apiUrl, networkAgent)
