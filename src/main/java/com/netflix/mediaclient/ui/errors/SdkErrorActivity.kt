/*
 * Reads an optional status-code name from its intent, matches it against StatusCode values and
 * shows a service-agent dialog whose callback finishes the activity. startSdkErrorActivity writes
 * the name and onCreate reads it back, so both must use EXTRA_STATUS_CODE.
 */
package com.netflix.mediaclient.ui.errors

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.netflix.mediaclient.StatusCode
import com.netflix.mediaclient.android.app.Status
import com.netflix.mediaclient.ui.NetflixActivity
import com.netflix.mediaclient.ui.NetflixActivityStateManager
import com.netflix.mediaclient.util.SystemUtils
import com.netflix.mediaclient.util.StringUtils
import com.netflix.nfgsdk.R

/**
 * Tells the user that the SDK cannot go on, with the error code when one is known; OK closes it.
 */
class SdkErrorActivity : NetflixActivity() {
    override val netflixActivityName = NetflixActivityStateManager.NetflixActivityName.SdkErrorActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sdk_error_activity)
        // Taps outside the window do not close it; only the dialog's callback does.
        setFinishOnTouchOutside(false)
        // If the activity is already finishing at this point, no dialog is shown.
        if (isFinishing) return
        // An absent name, or one that matches no StatusCode, gives null, and the message then
        // carries no error code.
        val code = intent.getStringExtra(EXTRA_STATUS_CODE)?.let { name -> StatusCode.values().firstOrNull { it.name == name } }
        var message = getString(R.string.error_login_failure_unknown_message)
        if (code != null) {
            // Debug builds show the code's own text; other builds show its AuthFailureError()
            // value.
            val codeText = if (SystemUtils.isDebugBuild) code.toString() else code.AuthFailureError().toString()
            message += StringUtils.ERROR_CODE_SEPARATOR + getString(R.string.error_code, codeText)
        }
        displayServiceAgentDialog(message, Runnable { finish() }, false)
    }

    companion object {
        private const val EXTRA_STATUS_CODE = "status_code"

        fun startSdkErrorActivity(context: Context, status: Status?) {
            val intent = Intent(context, SdkErrorActivity::class.java)
            // A context that is not an activity cannot start one without FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            status?.let { intent.putExtra(EXTRA_STATUS_CODE, it.NoConnectionError().name) }
            context.startActivity(intent)
        }
    }
}
