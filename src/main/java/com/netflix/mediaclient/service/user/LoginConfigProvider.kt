/*
 * Serves the NGP login configuration query result to callbacks, looking first in an in-memory
 * field, then in a JSON copy in SdkPreferences, then on the network through LoginConfigRequest.
 * getLoginConfig answers at once when a cached copy exists, and it starts a network refresh only
 * the first time it finds one. Otherwise it queues the callback and calls fetchFromNetwork. At
 * most one request is outstanding at a time, and its completion writes the cache and hands every
 * queued callback to the main handler. lock protects pendingCallbacks and the check-then-create of
 * activeRequest.
 */
package com.netflix.mediaclient.service.user

import android.content.Context
import com.netflix.mediaclient.Log
import com.netflix.mediaclient.android.app.Status
import com.netflix.mediaclient.service.msl.MslAgent
import com.netflix.mediaclient.service.user.UserAgent.NgpLoginConfigCallback
import com.netflix.mediaclient.service.user.d.LoginConfigRequest
import com.netflix.mediaclient.util.GsonUtil
import com.netflix.mediaclient.util.Handlers
import com.netflix.mediaclient.util.SdkPreferences
import com.netflix.nfgsdk.internal.graphql.data.NgpLoginConfigurationQuery

/**
 * Fetches NGP login configuration data.
 *
 * Cached in memory and in sharedPrefs.
 */
class LoginConfigProvider(
    private val context: Context,
    private val mslAgent: MslAgent
) {

    /**
     * Guards pendingCallbacks and the check-then-set of activeRequest in fetchFromNetwork.
     */
    private val lock = Any()
    /**
     * Callbacks waiting for the next network result; takePendingCallbacks empties it, so each
     * queued callback is called at most once per result.
     */
    private val pendingCallbacks = ArrayList<NgpLoginConfigCallback>()
    /**
     * In-memory copy, filled by a successful fetch or lazily from prefs by readCachedLoginConfig.
     */
    private var loginConfig: NgpLoginConfigurationQuery.Data? = null
    /**
     * Non-null while a fetch is outstanding; both result paths clear it so a later call can start
     * a new request.
     */
    private var activeRequest: LoginConfigRequest? = null
    private val logTag = "nf_loginConfig"
    /**
     * Cleared the first time getLoginConfig is served from cache, so later cache hits do not each
     * trigger a fetch.
     */
    private var needsNetworkRefresh = true

    /** Starts a fetch from the network to update the cache. */
    fun refresh() {
        fetchFromNetwork()
    }

    /**
     * Reads the login config from memory, prefs, or network.
     *
     * @param callback result callback.
     */
    fun getLoginConfig(callback: NgpLoginConfigCallback) {
        // On a cache hit the callback is invoked directly on the caller's thread and is never
        // queued, so the background fetch result does not reach it.
        val cached = readCachedLoginConfig()
        if (cached != null) {
            Log.ParseError(logTag, "getLoginConfig response found in cache.")
            callback.onLoginConfigSuccess(cached)
            if (needsNetworkRefresh) {
                Log.ParseError(logTag, "getLoginConfig updating cache from network.")
                needsNetworkRefresh = false
                fetchFromNetwork()
            }
        } else {
            // Cache miss: queue first, then fetch. For example, two calls before any response both
            // queue, the second fetch returns early, and one success notifies both.
            synchronized(lock) {
                pendingCallbacks.add(callback)
            }
            fetchFromNetwork()
        }
    }

    private fun fetchFromNetwork() {
        synchronized(lock) {
            if (activeRequest != null) {
                Log.ParseError(logTag, "request is already pending.")
                return
            }
            activeRequest = LoginConfigRequest(
                context = context,
                messagingAgent = mslAgent.getGraphQlRepository(),
                responseCallback = object : LoginConfigRequest.LoginConfigResultCallback {
                    override fun onSuccess(response: NgpLoginConfigurationQuery.Data) {
                        this@LoginConfigProvider.activeRequest = null
                        cacheLoginConfig(response)
                        notifySuccess(response)
                    }

                    override fun onFailure(res: Status) {
                        this@LoginConfigProvider.activeRequest = null
                        // On failure, falls back to any cached copy so queued callbacks still get
                        // data; only when nothing is cached do they receive the error status.
                        val cached = readCachedLoginConfig()
                        if (cached == null) {
                            notifyError(res)
                        } else {
                            Log.ParseError(logTag, "using cached response from prefs")
                            notifySuccess(cached)
                        }
                    }
                }
            )
            // fetch() is started while lock is still held.
            activeRequest?.fetch()
        }
    }

    private fun readCachedLoginConfig(): NgpLoginConfigurationQuery.Data? {
        val inMemory = loginConfig
        if (inMemory != null) {
            Log.ParseError(logTag, "using from memory.")
            return inMemory
        }
        // The prefs copy is parsed once and kept in loginConfig; JSON that fails to parse yields
        // null, the same result as having no cache.
        val persisted = SdkPreferences.getString(context, PERSISTED_RESPONSE_KEY, null)
        if (persisted != null) {
            val inPrefs = parseLoginConfig(persisted)
            loginConfig = inPrefs
            return inPrefs
        }
        return null
    }

    private fun takePendingCallbacks(): List<NgpLoginConfigCallback> {
        val result = ArrayList<NgpLoginConfigCallback>()
        synchronized(lock) {
            result.addAll(pendingCallbacks)
            pendingCallbacks.clear()
        }
        return result
    }

    private fun parseLoginConfig(persisted: String): NgpLoginConfigurationQuery.Data? {
        return try {
            GsonUtil.getGson().fromJson(persisted, NgpLoginConfigurationQuery.Data::class.java)
        } catch (e: Throwable) {
            Log.NoConnectionError(logTag, "Failed to parse login config from persisted response")
            null
        }
    }

    /**
     * Updates memory and overwrites the prefs JSON under PERSISTED_RESPONSE_KEY before the
     * callbacks are notified.
     */
    private fun cacheLoginConfig(data: NgpLoginConfigurationQuery.Data) {
        loginConfig = data
        val persisted = GsonUtil.getGson().toJson(data)
        SdkPreferences.putString(context, PERSISTED_RESPONSE_KEY, persisted)
    }

    private fun notifySuccess(data: NgpLoginConfigurationQuery.Data) {
        Log.ParseError(logTag, "notifySuccess ${data.ngpLoginConfiguration} countryCount=${data.countries?.size}")
        // Callbacks are taken before posting, so any added after this point wait for the next
        // fetch; the taken ones are then called on the main thread.
        val callbacks = takePendingCallbacks()
        Handlers.main.post {
            callbacks.forEach { callback ->
                callback.onLoginConfigSuccess(data)
            }
        }
    }

    private fun notifyError(status: Status) {
        Log.ParseError(logTag, "notifyError $status")
        // Mirrors notifySuccess, delivering the failure status to each taken callback on the main
        // thread.
        val callbacks = takePendingCallbacks()
        Handlers.main.post {
            callbacks.forEach { callback ->
                callback.onLoginConfigFail(status)
            }
        }
    }

    companion object {
        private const val PERSISTED_RESPONSE_KEY = "ngp_login_config"
    }
}
