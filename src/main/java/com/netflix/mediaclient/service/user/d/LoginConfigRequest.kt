/*
 * Each fetch call starts a new IO coroutine in a fresh scope that nothing cancels. It runs the
 * login-configuration query, checks the response for GraphQL errors, and hands either the data or
 * a mapped failure status to the callback given at construction.
 */
package com.netflix.mediaclient.service.user.d

import android.content.Context
import com.apollographql.apollo3.exception.ApolloNetworkException
import com.netflix.mediaclient.Log
import com.netflix.mediaclient.StatusCode
import com.netflix.mediaclient.android.app.NetflixStatus
import com.netflix.mediaclient.android.app.Status
import com.netflix.nfgsdk.internal.graphql.data.NgpLoginConfigurationQuery
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Fetches the login configuration once, without a user-id token, and reports to [responseCallback]
 * from a background thread.
 */
class LoginConfigRequest(
    private val context: Context,
    private val messagingAgent: com.netflix.nfgsdk.internal.graphql.c.GraphQlRepository,
    private val responseCallback: LoginConfigResultCallback,
) {
    interface LoginConfigResultCallback {
        fun onSuccess(response: NgpLoginConfigurationQuery.Data)
        fun onFailure(res: Status)
    }

    fun fetch() {
        CoroutineScope(Dispatchers.IO).launch {
            val result = try {
                // dataAssertNoErrors turns a response that carries GraphQL errors into an
                // exception, so such a response takes the failure path instead of reaching
                // onSuccess.
                messagingAgent.query(query = NgpLoginConfigurationQuery(), authorized = false).dataAssertNoErrors()
            } catch (e: Exception) {
                Log.w(TAG, "login configuration failed for ${context.packageName}: $e")
                responseCallback.onFailure(
                    NetflixStatus(if (e is ApolloNetworkException) StatusCode.NET_GENERAL_NETWORK_ERROR else StatusCode.SERVER_ERROR)
                )
                // Returning here keeps onSuccess from also firing after a failure.
                return@launch
            }
            // This call sits outside the try, so an exception thrown by the callback is not
            // reported back as a failure.
            responseCallback.onSuccess(result)
        }
    }

    companion object {
        private const val TAG = "nf_loginConfigRequest"
    }
}
