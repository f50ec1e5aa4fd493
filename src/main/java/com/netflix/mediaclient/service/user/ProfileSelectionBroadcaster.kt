package com.netflix.mediaclient.service.user

import android.content.Context
import android.content.Intent
import android.os.Handler
import com.netflix.mediaclient.android.app.Status

/** Tells the rest of the app that a profile selection ended. */
object ProfileSelectionBroadcaster {
    const val ACTION_PROFILE_SELECTION_RESULT = "com.netflix.nfgsdk.intent.action.PROFILE_SELECTION_RESULT"
    const val EXTRA_STATUS_CODE = "statusCode"
    const val EXTRA_SUCCESS = "success"

    /** Broadcasts the result inside this app's package, from [handler]'s thread. */
    @JvmStatic
    fun broadcastResult(handler: Handler, context: Context, status: Status) {
        val intent = Intent(ACTION_PROFILE_SELECTION_RESULT)
            .setPackage(context.packageName)
            .putExtra(EXTRA_STATUS_CODE, status.NoConnectionError().name)
            .putExtra(EXTRA_SUCCESS, status.AuthFailureError())
        handler.post { context.sendBroadcast(intent) }
    }
}
