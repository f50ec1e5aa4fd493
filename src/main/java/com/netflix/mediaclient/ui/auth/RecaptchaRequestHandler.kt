/*
 * Obtains a reCAPTCHA token for a login action through Google Play services and hands the outcome
 * to one callback at most once. execute first checks the activity and the Play services package,
 * then fetches the login configuration from the UserAgent. onNgpLoginConfig reads the site key and
 * a clamped timeout, arms a timer and runs the reCAPTCHA client's init and execute. Success, every
 * error and the timer all end in sendSuccess or sendError, which take and clear pendingCallback.
 * The handler observes the activity lifecycle so that an obtained handle is closed when the
 * activity is destroyed.
 */
package com.netflix.mediaclient.ui.auth

import android.app.Activity
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.recaptcha.Recaptcha
import com.google.android.gms.recaptcha.RecaptchaAction
import com.google.android.gms.recaptcha.RecaptchaHandle
import com.google.android.gms.recaptcha.RecaptchaResultData
import com.netflix.cl.Logger
import com.netflix.cl.model.ErrorDetails
import com.netflix.cl.model.event.discrete.game.ErrorOccurred
import com.netflix.cl.model.game.ErrorType
import com.netflix.mediaclient.Log
import com.netflix.mediaclient.StatusCode
import com.netflix.mediaclient.android.app.NetflixStatus
import com.netflix.mediaclient.android.app.Status
import com.netflix.mediaclient.service.NetflixPlatformProvider
import com.netflix.mediaclient.service.user.UserAgent
import com.netflix.mediaclient.util.Handlers
import com.netflix.nfgsdk.internal.graphql.data.NgpLoginConfigurationQuery

class RecaptchaRequestHandler(
    val activity: ComponentActivity,
    caller: RecaptchaManager.RecaptchaResponseCallback
) : LifecycleObserver {
    private var timeoutRunnable: TimeoutRunnable? = null
    private var recaptchaHandle: RecaptchaHandle? = null
    /**
     * The sends read and clear this field, not caller, so only the first outcome, whether success,
     * error or timeout, reaches the callback.
     */
    private var pendingCallback: RecaptchaManager.RecaptchaResponseCallback? = caller
    var caller: RecaptchaManager.RecaptchaResponseCallback = caller

    init {
        activity.lifecycle.addObserver(this)
    }

    fun execute() {
        val canDoRecaptcha = Companion.canDoRecaptcha(activity)
        Log.ParseError(TAG, "canDoRecaptcha result=$canDoRecaptcha")
        // If the status answers NetworkError() with true, that status is sent as the error,
        // without a response time.
        if (canDoRecaptcha.NetworkError()) {
            sendError(NetflixStatus(canDoRecaptcha), -1)
            return
        }

        // A null at any step of this chain ends in NGP_PLATFORM_NOT_CREATED.
        val nrdpProvider = NetflixPlatformProvider.getNetflixPlatform()
        val nrdpManager = nrdpProvider?.getServiceRegistry()
        val userAgent = nrdpManager?.requireAgent(UserAgent::class.java)
        if (userAgent == null) {
            sendError(NetflixStatus(StatusCode.NGP_PLATFORM_NOT_CREATED), -1)
            return
        }

        // The request is asynchronous; a failure forwards its own Status with no response time.
        userAgent.getNgpLoginConfiguration(object : UserAgent.NgpLoginConfigCallback {
            override fun onLoginConfigSuccess(response: NgpLoginConfigurationQuery.Data) {
                onNgpLoginConfig(response)
            }

            override fun onLoginConfigFail(res: Status) {
                sendError(res)
            }
        })
    }

    private fun onNgpLoginConfig(response: NgpLoginConfigurationQuery.Data) {
        // The activity may have finished while the configuration request was in flight.
        if (activity.isFinishing || activity.isDestroyed) { //this is just sanity check
            sendError(NetflixStatus(StatusCode.NGP_ACTIVITY_FINISHED), -1)
            return
        }

        val config = response.ngpLoginConfiguration?.recaptcha
        val sitekey = config?.siteKey
        val startTime = System.currentTimeMillis()
        // Example: a configured 500 ms becomes 1000, 2500 stays 2500, 8000 becomes 3000, and a
        // missing configuration gives 3000.
        val timeout: Int = if (config?.timeoutMsOrDefault() != null) {
            val timeout = config.timeoutMsOrDefault()
            when {
                timeout < 1000 -> {
                    1000
                }
                timeout > 3000 -> {
                    3000
                }
                else -> {
                    timeout
                }
            }
        } else {
            3000
        }

        // This check comes before the timer is armed, so no timeout is left pending for this
        // error.
        if (sitekey == null) {
            sendError(NetflixStatus(StatusCode.NGP_NO_SITE_KEY), -1)
            return
        }
        // One timer covers both init and execute; once it fires, a late result still goes through
        // sendSuccess or sendError but finds pendingCallback empty.
        timeoutRunnable = TimeoutRunnable(timeout)
        Handlers.main.postDelayed(timeoutRunnable!!, timeout.toLong())
        Log.ParseError(TAG, "calling init $sitekey")

        Recaptcha.getClient(activity).init(sitekey)
            .addOnSuccessListener {
                // Kept so onDestroy can close the handle.
                recaptchaHandle = it
                Log.ParseError(TAG, "init onSuccess")
                Recaptcha.getClient(activity).execute(it, RecaptchaAction("login"))
                    .addOnSuccessListener { result ->
                        sendSuccess(startTime, result)
                    }
                    .addOnFailureListener { exception ->
                        Log.AuthFailureError(TAG, exception, "execute onFailure")
                        // Measured from before init, so the time includes initialisation.
                        val responseTime = (System.currentTimeMillis() - startTime).toInt()
                        sendError(NetflixStatus(StatusCode.NGP_GPS_EXECUTE_ERROR), responseTime)
                    }
            }
            .addOnFailureListener {
                Log.AuthFailureError(TAG, it, "init onFailure")
                sendError(NetflixStatus(StatusCode.NGP_GPS_INIT_ERROR), -1)
            }
    }

    /**
     * Example: a start at 10000 ms and a finish at 11250 ms give a response time of 1250.
     */
    private fun sendSuccess(startTime: Long, result: RecaptchaResultData) {
        timeoutRunnable?.let { Handlers.main.removeCallbacks(it) }
        val responseTime = (System.currentTimeMillis() - startTime).toInt()
        val token = result.tokenResult
        val status: Status = com.netflix.mediaclient.android.app.SdkStatuses.OK
        val response = RecaptchaManager.RecaptchaResponse(token, null, responseTime, status)

        Log.ParseError(TAG, "sendSuccess $pendingCallback $response")
        // Taking and clearing the callback before posting keeps delivery to one, even if another
        // outcome follows.
        val callback = pendingCallback
        pendingCallback = null

        Handlers.main.post {
            callback?.onRecaptchaResponse(response)
        }
    }

    private fun sendError(status: Status, responseTime: Int = -1) {
        timeoutRunnable?.let { Handlers.main.removeCallbacks(it) }
        val response = RecaptchaManager.RecaptchaResponse(
            null, status.NoConnectionError().AuthFailureError().toString(),
            responseTime, status
        )

        Log.ParseError(TAG, "sendError $pendingCallback $response")
        // The error event is logged on every call, including calls made after the callback has
        // already been used.
        Logger.logEvent(
            ErrorOccurred(
                ErrorType.identity,
                ErrorDetails(
                    status.NoConnectionError().AuthFailureError().toString(),
                    status.NoConnectionError().name,
                    null,
                    null,
                    null
                )
            )
        )
        val callback = pendingCallback
        pendingCallback = null

        Handlers.main.post {
            callback?.onRecaptchaResponse(response)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        Log.ParseError(TAG, "close $recaptchaHandle")
        // Only a handle from a successful init is closed; otherwise nothing is done.
        val handle = recaptchaHandle ?: return
        Recaptcha.getClient(activity).close(handle)
    }

    private inner class TimeoutRunnable(val timeout: Int) : Runnable {
        override fun run() {
            // Reports the configured timeout as the response time, not a measured one.
            sendError(NetflixStatus(StatusCode.NGP_GPS_TIME_OUT), timeout)
        }
    }

    companion object {
        internal const val TAG = "nf_recaptcha"
        const val MIN_RECAPTCHA_V3_VERSION = 20200525

        /**
         * Returns the first failing check in this order: activity state, package presence, package
         * version, then Play services availability.
         */
        fun canDoRecaptcha(activity: Activity): StatusCode {
            if (activity.isFinishing || activity.isDestroyed) {
                return StatusCode.NGP_ACTIVITY_FINISHED
            }

            try {
                val packageInfo =
                    activity.packageManager?.getPackageInfo("com.google.android.gms", 0)
                if (packageInfo == null) {
                    return StatusCode.NGP_GPS_NOT_INSTALLED
                }

                Log.ParseError(
                    TAG,
                    "GPS packageInfo found=${PackageInfoCompat.getLongVersionCode(packageInfo)}" +
                            " needed=$MIN_RECAPTCHA_V3_VERSION"
                )
                // Example: a version code of 20200524 gives NGP_GPS_OLD_VERSION, while 20200525
                // passes.
                if (PackageInfoCompat.getLongVersionCode(packageInfo) < MIN_RECAPTCHA_V3_VERSION) {
                    return StatusCode.NGP_GPS_OLD_VERSION
                }
            } catch (e: PackageManager.NameNotFoundException) {
                return StatusCode.NGP_GPS_NOT_INSTALLED
            }

            val googleApiAvailability = GoogleApiAvailability.getInstance()
            // Only SUCCESS maps to OK; SERVICE_UPDATING has its own code, and any other result
            // gives NGP_GPS_INELIGIBLE_OTHER.
            return when (googleApiAvailability.isGooglePlayServicesAvailable(activity)) {
                com.google.android.gms.common.ConnectionResult.SUCCESS -> StatusCode.OK
                com.google.android.gms.common.ConnectionResult.SERVICE_UPDATING -> StatusCode.NGP_GPS_UPDATING
                else -> StatusCode.NGP_GPS_INELIGIBLE_OTHER
            }

        }

    }
}
