package com.netflix.mediaclient.service

interface ServiceRegistry : AgentRepository {
    fun <T : Agent> getAgent(clazz: Class<T>): T?

    /** [listener] hears when the agent of [clazz] is ready or has failed; at once if there is none. */
    fun <T : Agent> registerListener(clazz: Class<T>, listener: AgentReadyListener<in T>)
}
