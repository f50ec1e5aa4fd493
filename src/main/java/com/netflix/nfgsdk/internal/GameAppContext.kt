package com.netflix.nfgsdk.internal

import android.content.Context
import android.content.Intent
import com.netflix.mediaclient.Log
import com.netflix.mediaclient.ui.api.ProfileGateReason
import com.netflix.mediaclient.ui.auth.SdkAuthActivity

/**
 * The game's side of the platform: its application context, from which the SDK screens are
 * started over the game.
 */
class GameAppContext(context: Context) {
    val applicationContext: Context = context.applicationContext ?: context

    fun showLoginPasswordUi() {
        Log.NetworkError(TAG, "showLoginPasswordUi")
        SdkAuthActivity.startSdkAuthActivity(applicationContext)
    }

    fun showProfileGate(reason: ProfileGateReason) {
        Log.NetworkError(TAG, "showProfileGate $reason")
        SdkAuthActivity.startSdkAuthActivityForProfileGate(applicationContext, reason)
    }

    /** Sends the player to the store page of the game; with no store nothing is started. */
    fun onAppUpdateRequired() {
        val storeIntent = com.netflix.mediaclient.util.PlayStoreUtils.getStorePageIntent(applicationContext, applicationContext.packageName)
        if (storeIntent != null && storeIntent.resolveActivity(applicationContext.packageManager) != null) {
            applicationContext.startActivity(storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } else {
            Log.JSONException(TAG, "onAppUpdateRequired: no store to update the game")
        }
    }

    private companion object {
        const val TAG = "nf_gameAppContext"
    }
}
