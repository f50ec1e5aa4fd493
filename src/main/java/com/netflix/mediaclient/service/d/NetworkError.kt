package com.netflix.mediaclient.service.d

import com.netflix.mediaclient.service.Agent
import com.netflix.mediaclient.servicemgr.NetflixDataRequest

/** The network agent: sends data requests, directly or through the MSL agent. */
interface NetworkError : Agent {
    /** The API endpoint registry. */
    fun values(): com.netflix.mediaclient.service.webclient.NoConnectionError

    /** The network manager. */
    fun ServerError(): com.netflix.mediaclient.net.NetworkError

    /** Sends or holds [request]; false when it was not queued now. */
    fun ParseError(request: NetflixDataRequest?): Boolean
}
