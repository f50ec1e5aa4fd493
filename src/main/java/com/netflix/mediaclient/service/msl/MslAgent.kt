package com.netflix.mediaclient.service.msl

import android.content.Context
import com.netflix.mediaclient.Log
import com.netflix.nfgsdk.internal.PlatformClientContext

/**
 * The MSL agent ("msl"). It keeps the user-id tokens the server issued, by user (profile) id, and
 * persists them. A request handed over by the network agent carries the token for its profile guid
 * (else for the current user id); a token in an answer is stored under the user id the answer names.
 */
class MslAgent(clientContext: PlatformClientContext) : com.netflix.mediaclient.service.AgentImpl(clientContext, emptyList()) {
    private val prefs = appContext.getSharedPreferences("nf_msl_store", Context.MODE_PRIVATE)
    private val tokens = mutableMapOf<String, String>()
    /** Profile id -> the user id whose token the switch to it is made with, and the profile's PIN. */
    private val pendingSwitches = mutableMapOf<String, Pair<String, String?>>()
    private var currentUserId: String? = null

    override fun agentName(): String = "msl"

    override fun doInit() {
        synchronized(this) {
            for ((key, value) in prefs.all) {
                if (key.startsWith(TOKEN_PREFIX) && value is String) tokens[key.removePrefix(TOKEN_PREFIX)] = value
            }
            currentUserId = prefs.getString(CURRENT_USER_KEY, null)
        }
        Log.d(TAG, "Loaded user-id tokens for ${tokens.size} users")
        onInitComplete(com.netflix.mediaclient.android.app.SdkStatuses.OK)
    }

    /** True when a user-id token is held for [userId], or a switch to it is prepared from a user with one. */
    @Synchronized
    fun isUserKnown(userId: String?): Boolean {
        if (userId.isNullOrEmpty()) return false
        return tokens.containsKey(userId) || pendingSwitches[userId]?.let { tokens.containsKey(it.first) } == true
    }

    /** Takes over [request] before it is queued. */
    fun prepareRequest(request: MSLRequest) {
        request.setMslAgent(this)
    }

    @Synchronized
    fun setCurrentUserId(userId: String?) {
        currentUserId = userId
        prefs.edit().putString(CURRENT_USER_KEY, userId).apply()
    }

    @Synchronized
    fun getCurrentUserId(): String? = currentUserId

    /** The next request for [profileId] is a switch to it, made with [userId]'s token and carrying [pin]. */
    @Synchronized
    fun prepareProfileSwitch(userId: String, profileId: String, pin: String? = null) {
        pendingSwitches[profileId] = userId to pin
    }

    /** Forgets every user-id token and the current user id. */
    @Synchronized
    fun requestMslLogout() {
        Log.d(TAG, "MSL logout: dropping ${tokens.size} user-id tokens")
        tokens.clear()
        pendingSwitches.clear()
        currentUserId = null
        prefs.edit().clear().apply()
    }

    /** The MSL headers of a request made for [profileGuid] (else the current user). */
    @Synchronized
    fun mslHeaders(profileGuid: String?, authorized: Boolean): Map<String, String> {
        if (!authorized) return emptyMap()
        val userId = profileGuid?.takeIf { it.isNotEmpty() } ?: currentUserId ?: return emptyMap()
        val switch = pendingSwitches.remove(userId)
        val headers = mutableMapOf<String, String>()
        tokens[switch?.first ?: userId]?.let { headers[TOKEN_HEADER] = it }
        switch?.second?.takeIf { it.isNotEmpty() }?.let { headers[PIN_HEADER] = it }
        return headers
    }

    /** Stores the user-id token an answer carries. */
    @Synchronized
    fun onResponseHeaders(headers: Map<String, String>) {
        val token = headers[TOKEN_HEADER] ?: return
        val userId = headers[USER_ID_HEADER] ?: return
        tokens[userId] = token
        prefs.edit().putString(TOKEN_PREFIX + userId, token).apply()
    }

    companion object {
        private const val TAG = "nf_msl"
        private const val TOKEN_PREFIX = "token."
        private const val CURRENT_USER_KEY = "current_user_id"
        const val TOKEN_HEADER = "X-Netflix-Msl-Token"
        const val USER_ID_HEADER = "X-Netflix-Msl-User-Id"
        const val PROFILE_GUID_HEADER = "X-Netflix-Internal-Profile-Guid"
        const val PIN_HEADER = "X-Netflix-Msl-Profile-Pin"
    }
}
