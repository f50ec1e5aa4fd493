package com.netflix.mediaclient.service

import com.netflix.mediaclient.android.app.Status

/**
 * Told when an agent's init has completed, on the agent's handler thread.
 */
interface AgentInitCallback {
    fun onInitComplete(agent: Agent, res: Status)
}
