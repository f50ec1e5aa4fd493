package com.netflix.mediaclient.service.d

import com.netflix.mediaclient.service.Agent
import com.netflix.mediaclient.servicemgr.NetflixDataRequest

/** The network agent: sends data requests, directly or through the MSL agent. */
interface NetworkAgent : Agent {
    /** The API endpoint registry. */
    fun getEndpointRegistry(): com.netflix.mediaclient.service.webclient.ApiEndpointRegistry

    /** The network manager. */
    fun getNetworkManager(): com.netflix.mediaclient.net.NetworkManager

    /** Sends or holds [request]; false when it was not queued now. */
    fun sendRequest(request: NetflixDataRequest?): Boolean
}
