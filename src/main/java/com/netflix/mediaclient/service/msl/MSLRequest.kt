package com.netflix.mediaclient.service.msl

/** A request sent under the message-security layer; the MSL agent takes it over before it is queued. */
interface MSLRequest {
    /** The MSL agent that adds its headers to this request and reads those of the answer. */
    fun setMslAgent(agent: MslAgent)
}
