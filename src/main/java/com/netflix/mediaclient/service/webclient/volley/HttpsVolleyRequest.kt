package com.netflix.mediaclient.service.webclient.volley

import com.netflix.android.volley.Request
import com.netflix.mediaclient.service.deviceauth.DeviceAuthAgent
import com.netflix.mediaclient.servicemgr.NetflixDataRequest

/**
 * A direct HTTPS request to a path under the API URL, sent without the MSL agent. The network
 * agent gives it its timeout, the device auth agent (whose ESN it carries), the logging agent and
 * the endpoint registry before queueing it.
 */
abstract class HttpsVolleyRequest : Request<String>(null), NetflixDataRequest {
    private var deviceAuthAgent: DeviceAuthAgent? = null
    private var endpoints: com.netflix.mediaclient.service.webclient.ApiEndpointRegistry? = null
    protected var eventLogger: com.netflix.mediaclient.service.logging.NgpLoggingImpl? = null
        private set

    fun attachDeviceAuthAgent(agent: DeviceAuthAgent?) {
        deviceAuthAgent = agent
    }

    fun attachLoggingAgent(logger: com.netflix.mediaclient.service.logging.NgpLoggingImpl?) {
        eventLogger = logger
    }

    fun attachEndpointRegistry(registry: com.netflix.mediaclient.service.webclient.ApiEndpointRegistry) {
        endpoints = registry
    }

    /** The request's id, its name in logs. */
    open fun requestId(): Any? = null

    /** The path under the API URL. */
    protected abstract fun path(): String

    override fun getUrl(): String =
        (endpoints ?: throw IllegalStateException("No endpoint registry")).getApiUrl().trimEnd('/') + "/" + path().trimStart('/')

    override fun getHeaders(): Map<String, String> =
        deviceAuthAgent?.let { mapOf(ESN_HEADER to it.getEsn()) } ?: emptyMap()

    override fun parseNetworkResponse(response: com.netflix.msl.client.j.MslHttpResponse): String =
        String(response.data ?: ByteArray(0), Charsets.UTF_8)

    companion object {
        const val ESN_HEADER = "X-Netflix-Esn"
    }
}
