// Stand-in for the message-security-layer client's game-session listener (com.netflix.msl, not served
// by any registry): keeps the game session (a new id per start, a cl logging session while it runs)
// and counts the heartbeats it is given.
package com.netflix.msl.client.error

import android.util.Log
import com.netflix.cl.Logger
import com.netflix.cl.model.event.session.GameSession
import java.util.UUID

open class GameSessionListener {
    private var sessionId: String? = null
    private var loggingSessionId: Long? = null

    @Volatile
    var heartbeats = 0
        private set

    /** Game session started. */
    @Synchronized
    open fun onSessionStart() {
        val id = UUID.randomUUID().toString()
        sessionId = id
        loggingSessionId = Logger.startSession(GameSession(id))
        Log.d(TAG, "game session started $id")
    }

    /** Game session stopped. */
    @Synchronized
    open fun onSessionStop() {
        loggingSessionId?.let { Logger.endSession(it) }
        Log.d(TAG, "game session stopped $sessionId")
        loggingSessionId = null
        sessionId = null
    }

    /** The running game session's id, or null between sessions. */
    @Synchronized
    open fun currentSessionId(): String? = sessionId

    /** Heartbeat tick. */
    open fun onHeartbeat() {
        heartbeats++
        Log.d(TAG, "heartbeat $heartbeats session=$sessionId")
    }

    private companion object {
        const val TAG = "msl_gameSession"
    }
}
