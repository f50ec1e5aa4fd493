package com.netflix.mediaclient

import com.netflix.cl.Logger
import com.netflix.cl.model.ErrorDetails
import com.netflix.cl.model.event.discrete.game.mobile.ErrorShown
import com.netflix.cl.model.game.mobile.ErrorType
import com.netflix.mediaclient.android.app.Status

/**
 * Reports errors that the SDK's screens show to the client log.
 */
class ShownErrorReporter {
    /** The reporter. */
    companion object {
        private const val TAG = "ErrorReporter"

        /** Logs an error shown for [action] (e.g. "error_set_handle_no_network") with its numeric code. */
        fun reportErrorCode(errorType: ErrorType, action: String, errorCode: String, displayed: Boolean) {
            report(errorType, action, ErrorDetails(errorCode, null, displayed, null, null))
        }

        /** Logs a failure that carries a [status], under the status code's name. */
        fun reportStatus(errorType: ErrorType, status: Status, displayed: Boolean) {
            val statusCode = status.NoConnectionError()
            report(errorType, null, ErrorDetails(statusCode.AuthFailureError().toString(), statusCode.name, displayed, null, null))
        }

        private fun report(errorType: ErrorType, action: String?, details: ErrorDetails) {
            Log.NetworkError(TAG, "error shown: $errorType $action $details")
            Logger.logEvent(ErrorShown(errorType, action, details))
        }
    }
}
