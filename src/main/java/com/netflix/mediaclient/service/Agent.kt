package com.netflix.mediaclient.service

import com.netflix.nfgsdk.internal.PlatformClientContext

/**
 * A service agent of the platform. Agents start once the agents they depend on are ready.
 */
interface Agent {
    /** The client context. */
    fun getClientContext(): PlatformClientContext

    /** Names of the agents this agent depends on. */
    fun getDependencies(): List<String>

    /** True once init was called. */
    fun isInitCalled(): Boolean

    /** True once the agent has started successfully. */
    fun isReady(): Boolean

    /**
     * Marks the named dependency as ready; true once all are. Throws IllegalArgumentException for
     * the agent's own name or a name it does not depend on.
     */
    fun resolveDependency(serviceAgentName: String): Boolean

    /** Tells [listener] when the agent is ready or has failed. */
    fun addReadyListener(listener: AgentReadyListener<in Agent>)

    /** The GraphQL repository. */
    fun getGraphQlRepository(): com.netflix.nfgsdk.internal.graphql.c.GraphQlRepository

    /** The agent's name. */
    fun agentName(): String

    val isInitialized: Boolean get() = isInitCalled()

}
