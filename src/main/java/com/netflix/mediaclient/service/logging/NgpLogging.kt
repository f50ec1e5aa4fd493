package com.netflix.mediaclient.service.logging

import com.netflix.mediaclient.service.Agent

/**
 * The logging agent: keeps the events that could not be sent yet.
 */
interface NgpLogging : Agent {
    fun hasPendingEvents(): Boolean

    /** Sends the kept events when the device is online. */
    fun sendPendingEvents()
}
