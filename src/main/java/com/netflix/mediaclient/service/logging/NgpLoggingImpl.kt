package com.netflix.mediaclient.service.logging

import com.netflix.cl.Logger
import com.netflix.mediaclient.Log
import com.netflix.mediaclient.android.app.CommonStatus
import com.netflix.mediaclient.service.AgentImpl
import com.netflix.mediaclient.util.ConnectivityUtils
import com.netflix.nfgsdk.internal.PlatformClientContext

/**
 * The logging agent ("logging"). It takes every batch the event logger flushes; batches are sent
 * at once when the device is online and kept otherwise, until the network comes back
 * ([sendPendingEvents]) or a profile switch starts. Sending hands a batch to [delivery].
 */
class NgpLoggingImpl(clientContext: PlatformClientContext) :
    AgentImpl(clientContext, listOf(USER_AGENT)), NgpLogging {

    private val pending = ArrayList<Any>()

    /** Where sent events go: the device log unless set. */
    @Volatile
    var delivery: (List<Any>) -> Unit = { batch -> batch.forEach { Log.i(TAG, "send: $it") } }

    override fun agentName(): String = NAME

    override fun doInit() {
        Logger.sink = { batch -> onFlushed(batch) }
        onInitComplete(CommonStatus.OK)
    }

    private fun onFlushed(batch: List<Any>) {
        synchronized(pending) { pending.addAll(batch) }
        sendPendingEvents()
    }

    override fun hasPendingEvents(): Boolean = synchronized(pending) { pending.isNotEmpty() }

    override fun sendPendingEvents() {
        if (!ConnectivityUtils.isConnected(appContext)) {
            Log.d(TAG, "offline, keeping ${synchronized(pending) { pending.size }} events")
            return
        }
        val batch = synchronized(pending) { ArrayList(pending).also { pending.clear() } }
        if (batch.isNotEmpty()) delivery(batch)
    }

    /** A profile switch is starting: the events so far are sent under the current profile. */
    fun flushForProfileSwitch() {
        Logger.flush()
        sendPendingEvents()
    }

    companion object {
        const val NAME = "logging"
        private const val USER_AGENT = "user"
        private const val TAG = "nf_logging"
    }
}
