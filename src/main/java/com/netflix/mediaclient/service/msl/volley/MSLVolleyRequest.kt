package com.netflix.mediaclient.service.msl.volley

import com.netflix.android.volley.Request
import com.netflix.mediaclient.service.msl.MslAgent
import com.netflix.mediaclient.service.msl.MSLRequest
import com.netflix.mediaclient.servicemgr.NetflixDataRequest
import com.netflix.msl.client.j.MslHttpResponse

/**
 * A queued request made under the MSL agent: its own headers, then the user-id token the agent
 * holds for the request's profile guid; the answer's token headers go back to the agent.
 */
abstract class MSLVolleyRequest<T>(url: String) : Request<T>(url), NetflixDataRequest, MSLRequest {
    @Volatile
    private var mslAgent: MslAgent? = null

    override fun setMslAgent(agent: MslAgent) {
        mslAgent = agent
    }

    /** The request's own headers; the profile guid goes in [MslAgent.PROFILE_GUID_HEADER]. */
    protected abstract fun requestHeaders(): Map<String, String>

    /** Whether the MSL agent adds a user-id token. */
    protected abstract fun isAuthorized(): Boolean

    protected abstract fun parseMslResponse(response: MslHttpResponse): T

    override fun getHeaders(): Map<String, String> {
        val own = requestHeaders()
        return own + (mslAgent?.mslHeaders(own[MslAgent.PROFILE_GUID_HEADER], isAuthorized()) ?: emptyMap())
    }

    final override fun parseNetworkResponse(response: MslHttpResponse): T {
        mslAgent?.onResponseHeaders(response.headers)
        return parseMslResponse(response)
    }
}
