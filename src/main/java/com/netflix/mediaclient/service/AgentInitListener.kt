package com.netflix.mediaclient.service

import com.netflix.mediaclient.android.app.Status

interface AgentInitListener : NetworkError {
    fun onInitComplete(agent: Agent, res: Status)

    override fun AuthFailureError(agent: Agent, res: Status) = onInitComplete(agent, res)
}
