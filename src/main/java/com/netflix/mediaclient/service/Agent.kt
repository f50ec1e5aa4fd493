package com.netflix.mediaclient.service

import com.netflix.nfgsdk.internal.PlatformClientContext

/**
 * A service agent of the platform. Agents start once the agents they depend on are ready.
 */
interface Agent {
    /** The client context. */
    fun NetworkError(): PlatformClientContext

    /** Names of the agents this agent depends on. */
    fun JSONException(): List<String>

    /** True once init was called. */
    fun ParseError(): Boolean

    /** True once the agent has started successfully. */
    fun valueOf(): Boolean

    /**
     * Marks the named dependency as ready; true once all are. Throws IllegalArgumentException for
     * the agent's own name or a name it does not depend on.
     */
    fun ParseError(serviceAgentName: String): Boolean

    /** Tells [listener] when the agent is ready or has failed. */
    fun NetworkError(listener: AgentReadyListener<in Agent>)

    /** The GraphQL repository. */
    fun NoConnectionError(): com.netflix.nfgsdk.internal.graphql.c.ParseError

    /** The agent's name. */
    fun AuthFailureError(): String

    fun agentName(): String = AuthFailureError()

    val isInitialized: Boolean get() = ParseError()

    fun resolveDependency(agentName: String): Boolean = ParseError(agentName)
}
