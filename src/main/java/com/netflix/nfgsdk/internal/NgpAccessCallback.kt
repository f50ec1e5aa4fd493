package com.netflix.nfgsdk.internal

import com.netflix.mediaclient.StatusCode

/**
 * The auth callback with its destination, handed to the game session's NGP-access check, which
 * answers with the access result.
 */
class NgpAccessCallback(private val checkAuthCallback: NoConnectionError.JSONException, val destination: String) {
    fun onNgpAccess(granted: Boolean) {
        checkAuthCallback.onCheckUserAuth(if (granted) StatusCode.OK else StatusCode.NGP_ACCESS_DENIED, destination)
    }
}
