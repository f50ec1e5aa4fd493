package com.netflix.nfgsdk.internal.playeridentity

import com.netflix.cl.model.event.discrete.DiscreteEvent

/** Where player-identity events are logged. */
interface DiscreteEventLogger {
    fun logEvent(event: DiscreteEvent)
}
