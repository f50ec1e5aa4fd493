// Stand-in for the client event-logging library's discrete events (com.netflix.cl.model.event.discrete).
package com.netflix.cl.model.event.discrete

import org.json.JSONObject

/** Common type of everything Logger.logEvent takes. */
abstract class DiscreteEvent

class DebugEvent(val data: JSONObject) : DiscreteEvent() {
    override fun toString() = "DebugEvent($data)"
}

class AppHeartbeat : DiscreteEvent() {
    override fun toString() = "AppHeartbeat"
}
