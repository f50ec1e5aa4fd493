/*
 * Hears whether an agent became ready, with the agent, or failed.
 */
package com.netflix.mediaclient.service

interface AgentReadyListener<T : Agent> {
    fun onReady(agent: T)

    fun onFailed()
}
