/*
 * Routes data requests to a shared request queue and builds the GraphQL repository that later
 * callers fetch. doInit must run first: it throttles the network in debug builds, creates the
 * repository, registers a readiness listener on the MSL agent, and starts the queue before
 * reporting OK. sendRequest then sorts each request by type. MSL requests wait in a list until the
 * MSL agent is ready and must pass a profile check. Direct HTTPS requests get a fixed timeout and
 * their helper agents before being queued. When the MSL agent becomes ready, the listener feeds
 * the saved requests back through sendRequest; when it fails, they are dropped.
 */
package com.netflix.mediaclient.service.d

import android.content.Context
import com.netflix.android.volley.RequestQueue
import com.netflix.android.volley.Request
import com.netflix.mediaclient.Log
import com.netflix.mediaclient.service.Agent
import com.netflix.mediaclient.service.AgentReadyListener
import com.netflix.mediaclient.service.deviceauth.DeviceAuthAgent
import com.netflix.mediaclient.service.msl.MSLRequest
import com.netflix.mediaclient.service.msl.volley.MSLVolleyRequest
import com.netflix.mediaclient.service.webclient.volley.HttpsVolleyRequest
import com.netflix.mediaclient.servicemgr.NetflixDataRequest
import com.netflix.mediaclient.util.SdkPreferences
import com.netflix.mediaclient.util.StringUtils
import com.netflix.mediaclient.util.createGraphQlClient
import com.netflix.nfgsdk.internal.PlatformClientContext
import com.netflix.nfgsdk.internal.graphql.impl.request.NetflixApolloMslVolleyRequest
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.util.Collections

class NetworkAgentImpl(clientContext: PlatformClientContext, dependencies: MutableList<String>, private val networkManager: com.netflix.mediaclient.net.NetworkManager) : com.netflix.mediaclient.service.AgentImpl(clientContext, dependencies), NetworkAgent {

    /**
     * Built from the client context at construction. doInit reads its API URL for the GraphQL
     * client, and sendRequest attaches it to each direct request.
     */
    private val apiEndpointRegistry: com.netflix.mediaclient.service.deviceauth.ManifestApiEndpointRegistry = com.netflix.mediaclient.service.deviceauth.ManifestApiEndpointRegistry(clientContext)

    override fun getEndpointRegistry(): com.netflix.mediaclient.service.webclient.ApiEndpointRegistry = apiEndpointRegistry

    /**
     * Synchronized because sendRequest adds to this list under the instance lock, while onFailed
     * clears it under the list's own lock.
     */
    private val pendingRequests: MutableList<MSLVolleyRequest<*>> = Collections.synchronizedList(ArrayList())
    /**
     * Registered on the MSL agent in doInit; its two callbacks decide what happens to MSL requests
     * that sendRequest saved while the agent was not ready.
     */
    private val mslReadyListener: AgentReadyListener<Agent> = object: AgentReadyListener<Agent> {
        override fun onReady(agent: Agent) {
            // Taken out under the list's lock, so each saved request is sent once.
            val savedRequests = synchronized(pendingRequests) { pendingRequests.toList().also { pendingRequests.clear() } }
            // The loop runs after the list lock is released, so a sendRequest call that adds a
            // request back to pendingRequests does not hold the list lock while it waits for the
            // instance lock.
            for (pendingRequest in savedRequests) {
                // Each saved request goes back through sendRequest, which checks the agent's
                // readiness and the profile guid again.
                sendRequest(pendingRequest)
            }
        }

        // A failed MSL agent drops every saved request; none is sent, and none has deliverError
        // called on it here.
        override fun onFailed() {
            synchronized(pendingRequests) {
                pendingRequests.clear()
            }
        }
    }
    /**
     * Null until doInit creates and starts it.
     */
    private var requestQueue: RequestQueue? = null
    /**
     * Set only by doInit; getGraphQlRepository reads it and throws while it is null.
     */
    private var graphQlRepository: com.netflix.nfgsdk.internal.graphql.c.GraphQlRepository? = null

    override fun getNetworkManager(): com.netflix.mediaclient.net.NetworkManager = networkManager

    @Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
    override fun doInit() {
        Log.NetworkError("nf_networkAgent", "DataRequestSenderImpl starting doInit.")
        if (com.netflix.mediaclient.util.SystemUtils.isDebugBuild) {
            // Throttle the network to the speed stored in the debug settings
            Log.NetworkError("nf_networkAgent", "setControlNetworkSpeed true")
            com.netflix.android.volley.e.NetworkSpeedControl.enable()
            val context: Context = getClientContext().applicationContext
            // Reads the saved preset key, defaulting to the key of NoLimit. The key is turned into
            // a preset, back into its key and into a preset again, and that preset's
            // bits-per-second limit is handed to NetworkThrottle.
            val savedSpeed = SdkPreferences.getString(context, "debug_network_speed_key",
                com.netflix.mediaclient.net.d.NetworkSpeedPreset.NoLimit.storageKey())
            val speedValue = com.netflix.mediaclient.net.d.NetworkSpeedPreset.fromKey(savedSpeed).storageKey()
            val speedInBitsPerSecond = com.netflix.mediaclient.net.d.NetworkSpeedPreset.fromKey(speedValue).bitsPerSecondLimit()
            Log.NetworkError("nf_networkSpeedControl", "selected speedInBitsPerSecond = $speedInBitsPerSecond")
            com.netflix.android.volley.e.NetworkThrottle.setLimit(speedInBitsPerSecond)
        }
        // The API URL is read once here, and the GraphQL client is built against that value.
        val apiUrl = apiEndpointRegistry.getApiUrl().toString()
        // The GraphQL repository exists only after this step, so getGraphQlRepository() throws until
        // doInit has run.
        val graphQlClient: com.netflix.nfgsdk.internal.graphql.c.a.GraphQlClient = createGraphQlClient(apiUrl, this)
        graphQlRepository = com.netflix.nfgsdk.internal.graphql.impl.GraphQlRepositoryImpl(
            com.netflix.nfgsdk.internal.graphql.impl.d.GraphQlOperationExecutor(graphQlClient),
            getDependencies()
        )
        // The result is asserted non-null, so init throws if the MSL agent cannot be obtained.
        val agent: com.netflix.mediaclient.service.msl.MslAgent = agentRepository.requireAgent(com.netflix.mediaclient.service.msl.MslAgent::class.java)!!
        // From here on the MSL agent calls back mslReadyListener on ready or on failure.
        agent.addReadyListener(mslReadyListener)
        Log.NetworkError("nf_networkAgent", "Creating data request queue with threadPoolsize of 4")
        // requestLogger stays null until this point, so sendRequest hits the !! and throws if it is
        // called before doInit.
        requestQueue = networkManager.createRequestQueue(com.netflix.android.volley.e.ResponseCache(), com.netflix.mediaclient.service.d.RequestNetwork(
            getClientContext().applicationContext,
            com.netflix.mediaclient.service.msl.volley.HttpStack(getClientContext().applicationContext, networkManager, 10000)
        ), "msl").apply {
            // The queue is started before onInitComplete reports OK, so a caller reacting to that
            // status finds a running queue.
            start()
        }
        Log.NetworkError("nf_networkAgent", "DataRequestSenderImpl doInit completed.")
        onInitComplete(com.netflix.mediaclient.android.app.SdkStatuses.OK)
    }

    /**
     * Returns true only when the request was added to the queue. It returns false when the request
     * was null, was saved until the MSL agent is ready, or had an unknown profile. Any other
     * request type throws. The instance lock makes outside callers and the ready listener take
     * turns.
     */
    @Synchronized override fun sendRequest(request: NetflixDataRequest?): Boolean {
        if (request == null) {
            Log.JSONException("nf_networkAgent", "Request is null!")
            return false
        }
        return when (request) {
            is MSLVolleyRequest<*> -> {
                val mslRequest: MSLVolleyRequest<*> = request
                val mslAgent: com.netflix.mediaclient.service.msl.MslAgent = agentRepository.requireAgent(com.netflix.mediaclient.service.msl.MslAgent::class.java)!!
                // A not-ready agent means the request waits in pendingRequests, so false here does
                // not mean the request is lost.
                if (!mslAgent.isReady()) {
                    Log.JSONException("nf_networkAgent", "MSL agent is not ready, save request")
                    pendingRequests.add(mslRequest)
                    return false
                }
                Log.NetworkError("nf_networkAgent", "Adding MSL request " + requestName(NetflixDataRequest::class.java.cast(mslRequest)) + " to queue...")
                val profileGuid = profileGuid(mslRequest)
                // A null or empty guid skips the user check. A guid that the MSL agent does not
                // know rejects the request without saving it or delivering an error.
                if (!profileGuid.isNullOrEmpty() && !mslAgent.isUserKnown(profileGuid)) {
                    return false
                }
                // The MSL agent prepares the request before it is added to the queue.
                mslAgent.prepareRequest(MSLRequest::class.java.cast(mslRequest)!!)
                requestQueue!!.add(Request::class.java.cast(mslRequest)!!)
                true
            }
            is HttpsVolleyRequest -> {
                val directRequest: HttpsVolleyRequest = request
                Log.NetworkError("nf_networkAgent", "Adding direct request " + requestName(NetflixDataRequest::class.java.cast(directRequest)) + " to queue...")
                val deviceAuthAgent = agentRepository.requireAgent(DeviceAuthAgent::class.java)
                val logger = agentRepository.requireAgent(com.netflix.mediaclient.service.logging.NgpLoggingImpl::class.java)
                // Note that at the moment any direct data request will time out after 10 seconds.
                Log.NetworkError("nf_networkAgent", "Setting default timeout value for data request to 10000 ms")
                // The field is simply assigned, so this replaces any retryPolicy the caller had
                // set.
                directRequest.retryPolicy = com.netflix.msl.client.d.RequestTimeoutPolicy(10000)
                // Device auth, logging and the endpoint registry are attached before queuing, so
                // they are in place when the queue handles the request.
                directRequest.attachDeviceAuthAgent(deviceAuthAgent)
                directRequest.attachLoggingAgent(logger)
                directRequest.attachEndpointRegistry(apiEndpointRegistry)
                requestQueue!!.add(HttpsVolleyRequest::class.java.cast(directRequest)!!)
                true
            }
            else -> {
                // A request that is neither an MSL request nor a direct HTTPS request throws
                // instead of returning false.
                throw IllegalStateException("Not supported implementation of NetflixDataRequest: ${request.javaClass.simpleName}")
            }
        }
    }

    override fun agentName(): String = "network"

    override fun getGraphQlRepository(): com.netflix.nfgsdk.internal.graphql.c.GraphQlRepository = graphQlRepository ?: throw IllegalStateException("Network agent null GraphQlRepository")

    companion object {
        // Name of the request used in log messages
        private fun requestName(request: NetflixDataRequest): String {
            // The class simple name is used when it is non-empty. An anonymous class has an empty
            // simple name, so the code falls back to the requestId of an HttpsVolleyRequest: it is
            // used as is when it is a String and through toString otherwise. With no id, the name
            // is an empty string. For example, an anonymous HttpsVolleyRequest whose requestId is
            // 42 is logged as "42".
            if (StringUtils.isNotEmpty(request.javaClass.simpleName)) {
                return request.javaClass.simpleName
            }
            val simpleId = (request as? HttpsVolleyRequest)?.requestId()
            if (simpleId is String) {
                return simpleId
            }
            return if (simpleId != null) {
                simpleId.toString()
            } else {""}
        }

        // Only a NetflixApolloMslVolleyRequest yields a guid, read from its headers. Any other
        // request, a missing header, or an exception from getHeaders or from the String cast gives
        // null, so sendRequest skips the user check.
        private fun profileGuid(request: MSLVolleyRequest<*>?): String? {
            return try {
                if (request is NetflixApolloMslVolleyRequest) request.getHeaders()?.get("X-Netflix-Internal-Profile-Guid") as String? else null
            } catch (ignore: Exception) { null }
        }
    }
}
