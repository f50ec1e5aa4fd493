// Stand-in for the client event-logging library's Logger (com.netflix.cl, not served by any registry):
// keeps contexts, open sessions and logged events, and writes each to android.util.Log.
package com.netflix.cl

import com.netflix.cl.model.context.LoggingContext
import com.netflix.cl.model.event.discrete.DiscreteEvent
import com.netflix.cl.model.event.session.Session
import com.netflix.cl.model.event.session.SessionEnded
import java.util.concurrent.atomic.AtomicLong

object Logger {
    private const val TAG = "CL"

    /** Kotlin callers reach the object as `Logger.INSTANCE`, as Java callers do. */
    val INSTANCE: Logger get() = this

    private val ids = AtomicLong(0)
    private val contexts = ArrayList<LoggingContext>()
    private val sessions = LinkedHashMap<Long, Session>()
    private val logged = ArrayList<Any>()
    private val pending = ArrayList<Any>()

    /** Receives the pending events on each [flush]. */
    @Volatile
    var sink: ((List<Any>) -> Unit)? = null

    @Synchronized
    fun addContext(context: LoggingContext) {
        contexts.removeAll { it.javaClass == context.javaClass }
        contexts.add(context)
        record("context", context)
    }

    @Synchronized
    fun logEvent(event: DiscreteEvent) {
        record("event", event)
    }

    @Synchronized
    fun startSession(session: Session): Long {
        val id = ids.incrementAndGet()
        sessions[id] = session
        record("start $id", session)
        return id
    }

    @Synchronized
    fun endSession(sessionId: Long) {
        sessions.remove(sessionId)?.let { record("end $sessionId", it) }
    }

    /** Ends the open session that [ended] refers to, recording how it ended. */
    @Synchronized
    fun endSession(ended: SessionEnded) {
        val id = sessions.entries.firstOrNull { it.value === ended.session }?.key ?: return
        sessions.remove(id)
        record("end $id", ended)
    }

    @Synchronized
    fun cancelSession(sessionId: Long) {
        sessions.remove(sessionId)?.let { record("cancel $sessionId", it) }
    }

    /** Hands the pending events to [sink]; without a sink they stay pending. */
    fun flush() {
        val target = sink ?: return
        val batch = synchronized(this) {
            ArrayList(pending).also { pending.clear() }
        }
        if (batch.isNotEmpty()) target(batch)
    }

    @Synchronized
    fun loggedEvents(): List<Any> = ArrayList(logged)

    @Synchronized
    fun openSessions(): Map<Long, Session> = LinkedHashMap(sessions)

    @Synchronized
    fun currentContexts(): List<LoggingContext> = ArrayList(contexts)

    private fun record(kind: String, item: Any) {
        logged.add(item)
        pending.add(item)
        android.util.Log.d(TAG, "$kind: $item")
    }
}
