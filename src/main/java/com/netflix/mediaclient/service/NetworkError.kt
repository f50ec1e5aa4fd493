package com.netflix.mediaclient.service

import com.netflix.mediaclient.android.app.Status

/**
 * Told when an agent's init has completed, on the agent's handler thread.
 */
interface NetworkError {
    fun AuthFailureError(agent: Agent, res: Status)
}
