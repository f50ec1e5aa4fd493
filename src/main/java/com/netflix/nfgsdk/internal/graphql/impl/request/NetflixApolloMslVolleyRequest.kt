/*
 * Sends one GraphQL POST as an MSL request. The body is encoded as UTF-8, and the headers carry
 * the JSON content type, the operation name and the profile guid when there is one. The answer's
 * data is decoded as UTF-8 text. Success and error both go to the same callback, with the unused
 * argument null.
 */
package com.netflix.nfgsdk.internal.graphql.impl.request

import com.netflix.mediaclient.service.msl.MslAgent
import com.netflix.mediaclient.service.msl.volley.MSLVolleyRequest
import com.netflix.msl.client.j.MslHttpResponse

/** A GraphQL POST sent as an MSL request; the answer's body goes to [callback] as text. */
class NetflixApolloMslVolleyRequest(
    url: String,
    private val operationName: String,
    private val body: String,
    private val profileGuid: String?,
    private val authorized: Boolean,
    private val callback: (answer: String?, error: Exception?) -> Unit,
) : MSLVolleyRequest<String>(url) {

    override fun requestHeaders(): Map<String, String> {
        val headers = mutableMapOf("Content-Type" to "application/json", "X-Netflix-Operation" to operationName)
        // The profile header is added only for a guid that is neither null nor empty.
        if (!profileGuid.isNullOrEmpty()) headers[MslAgent.PROFILE_GUID_HEADER] = profileGuid
        return headers
    }

    override fun isAuthorized(): Boolean = authorized

    override fun getBody(): ByteArray = body.toByteArray(Charsets.UTF_8)

    /**
     * An answer with no data becomes an empty string.
     */
    override fun parseMslResponse(response: MslHttpResponse): String = String(response.data ?: ByteArray(0), Charsets.UTF_8)

    override fun deliverResponse(response: String) = callback(response, null)

    override fun deliverError(error: Exception) = callback(null, error)
}
