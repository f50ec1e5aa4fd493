/*
 * Base activity for the SDK's screens: when no platform exists, onCreate starts the host app's
 * launch intent if there is one and finishes; otherwise it registers the activity with
 * SdkActivityRegistry and reports lifecycle steps to NetflixActivityStateManager. handleErrors
 * turns a Status into a title, message and buttons and passes them down the
 * displayServiceAgentDialog overloads to displayDialog, which replaces any dialog already shown.
 * The update-required path opens the store page and sets authCheckPending. onRestart then reruns
 * the user auth check, and the activity finishes once the returned status code's NetworkError() is
 * false. attachBaseContext and applyOverrideConfiguration both pass the configuration through
 * ClEventSink.withLocaleIfUnset with the locale from getAppLocale.
 */
package com.netflix.mediaclient.ui

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import com.google.android.play.core.splitcompat.SplitCompat
import com.netflix.android.api.netflixsdk.NetflixSdkProvider
import com.netflix.cl.Logger
import com.netflix.cl.model.ErrorDetails
import com.netflix.cl.model.event.discrete.game.mobile.SignedInFailedWithErrors
import com.netflix.cl.model.game.mobile.AuthType
import com.netflix.mediaclient.Log
import com.netflix.mediaclient.StatusCode
import com.netflix.mediaclient.android.app.Status
import com.netflix.mediaclient.d.SdkActivity
import com.netflix.mediaclient.service.NetflixPlatformProvider
import com.netflix.mediaclient.service.deviceauth.b.NetworkStatusCodes
import com.netflix.mediaclient.service.error.AlertDialogDescriptor
import com.netflix.mediaclient.ui.auth.login.LoginDialogFragment
import com.netflix.mediaclient.ui.widget.AlertDialogFactory
import com.netflix.mediaclient.ui.widget.SdkAlertDialog
import com.netflix.mediaclient.util.AppInfoUtils
import com.netflix.mediaclient.util.SystemUtils
import com.netflix.mediaclient.util.DialogUtils
import com.netflix.mediaclient.util.l10n.UserLocale
import com.netflix.mediaclient.util.Handlers
import com.netflix.mediaclient.util.StringUtils
import com.netflix.nfgsdk.R
import com.netflix.nfgsdk.internal.NetflixSdkImpl
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

/**
 * The abstract class extended by NFLX activities.
 * It contains common code in handling auth errors.
 */
abstract class NetflixActivity() : AppCompatActivity(), SdkActivity {
    /**
     * Assigned in onCreate only after the platform check passes and handed to
     * AlertDialogFactory.createDialog, so it must be set before any dialog is built; on the
     * early-finish path it is never assigned.
     */
    private lateinit var handler: Handler

    /**
     * You must guard modifications to this field with dialogLock.
     */
    private var currentDialog: Dialog? = null
    /**
     * Lock object for currentDialog; displayDialog holds it while it replaces one dialog with
     * another.
     */
    private val dialogLock = Any()
    /**
     * Set after the store page is opened for an update and cleared only when a later auth check
     * returns a status whose NetworkError() is false; while it is set, each onRestart runs
     * doCheckAuth again.
     */
    private var authCheckPending = false

    /**
     * The named constant for this NFLX activity.
     */
    abstract val netflixActivityName: NetflixActivityStateManager.NetflixActivityName

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Without a platform the activity cannot work, so it returns before handler is set or the
        // activity is registered.
        if (NetflixPlatformProvider.getNetflixPlatform() == null) {
            com.netflix.mediaclient.Log.NoConnectionError("netflixActivity", "SDK is not created, stop activity and redirecting to launcher.")
            val hostAppIntent = AppInfoUtils.getLaunchIntent(this)
            if (hostAppIntent != null) {
                com.netflix.mediaclient.Log.NetworkError("netflixActivity", "Starting hosting app main activity...")
                startActivity(hostAppIntent)
            }
            finish()
            return
        }
        handler = Handler()
        // Paired with unregister in onDestroy.
        com.netflix.mediaclient.d.SdkActivityRegistry.INSTANCE.register(this)
        NetflixActivityStateManager.onNetflixActivityCreate(this)
    }

    override fun onStart() {
        super.onStart()
        NetflixActivityStateManager.onNetflixActivityStart(this)
    }

    override fun onRestart() {
        super.onRestart()
        // Coming back from the store page restarts this activity, and that is when the pending
        // auth check runs.
        if (this.authCheckPending) this.doCheckAuth()
    }

    override fun onStop() {
        super.onStop()
        NetflixActivityStateManager.onNetflixActivityStop(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        com.netflix.mediaclient.d.SdkActivityRegistry.INSTANCE.unregister(this)
        // Dismisses any dialog still showing so it does not outlive the activity.
        if (this.currentDialog != null) {
            this.currentDialog!!.dismiss()
            this.currentDialog = null
        }
    }

    override fun finish() {
        super.finish()
        // Clears the remembered activity in the state manager, so a screen closed on purpose is
        // not restored later.
        NetflixActivityStateManager.onNetflixActivityExplicitFinish(this.netflixActivityName)
    }

    /**
     * Shorthand overloads: each one fills one more default (the unknown-failure title, then the OK
     * label, then no negative button) and calls the next, ending at the full overload.
     */
    fun displayServiceAgentDialog(message: String, posButtonHandler: Runnable?, isCancelable: Boolean) {
        displayServiceAgentDialog(getString(R.string.error_login_failure_unknown_title), message, posButtonHandler, isCancelable)
    }

    fun displayServiceAgentDialog(title: String, message: String, posButtonHandler: Runnable?, isCancelable: Boolean) {
        displayServiceAgentDialog(title, message, getString(R.string.label_ok), posButtonHandler, isCancelable)
    }

    fun displayServiceAgentDialog(title: String, message: String, posButtonText: String?, posButtonHandler: Runnable?, isCancelable: Boolean) {
        displayServiceAgentDialog(title, message, posButtonText, posButtonHandler, null, null, isCancelable)
    }

    fun displayServiceAgentDialog(title: String, message: String, posButtonText: String?, posButtonHandler: Runnable?, negButtonText: String?, negButtonHandler: Runnable?, isCancelable: Boolean) {
        // A finishing or destroyed activity cannot show a dialog, so the call is dropped without
        // notice.
        if (!isFinishing() && !isDestroyed()) {
            val descriptor: AlertDialogDescriptor =
                if (negButtonText != null) {
                    AlertDialogFactory.TwoButtonAlertDialogDescriptor(title, message, posButtonText, posButtonHandler, negButtonText, negButtonHandler)
                } else {
                    AlertDialogDescriptor(title, message, posButtonText, posButtonHandler)
                }
            val alertDialogBuilder = AlertDialogFactory.createDialog(this, this.handler, descriptor)
            alertDialogBuilder.setCancelable(isCancelable)
            displayDialog(alertDialogBuilder)
        }
    }

    /**
     * Returns the dialog that was shown, or null when there is no builder or the activity is going
     * away.
     */
    fun displayDialog(builder: SdkAlertDialog.Builder?): Dialog? {
        if (builder == null || isFinishing() || isDestroyed()) {
            return null
        }
        synchronized(this.dialogLock) {
            val dialog: Dialog = builder.create()
            // The previous dialog is dismissed before the new one is shown, so at most one dialog
            // tracked here is on screen.
            if (this.currentDialog != null) {
                this.currentDialog!!.dismiss()
            }
            // Flag 8 is set before show() and cleared right after; in between, the dialog's decor
            // view takes the activity's system UI visibility so the dialog matches the activity
            // window.
            dialog.window!!.setFlags(8, 8)
            DialogUtils.show(dialog)
            dialog.window!!.getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility())
            dialog.window!!.clearFlags(8)
            this.currentDialog = dialog
            return dialog
        }
    }

    /**
     * Maps a Status to a non-cancelable dialog and logs a SignedInFailedWithErrors event; null is
     * treated as SdkStatuses.UNKNOWN. For example, INCORRECT_PASSWORD gives a reset-password
     * button that opens login help and a try-again button with no handler.
     */
    fun handleErrors(status: Status?) {
        var message = ""
        var title = ""
        var negButtonText: String? = null
        var res = status ?: com.netflix.mediaclient.android.app.SdkStatuses.UNKNOWN
        var posButtonText = getString(R.string.label_ok)
        var posButtonHandler: Runnable? = null
        val statusCode = res.NoConnectionError()
        // The shown code is either the status code's own text or that of its AuthFailureError()
        // value, chosen by the SystemUtils.isDebugBuild flag.
        val statusCodeString = if (SystemUtils.isDebugBuild) statusCode.toString() else statusCode.AuthFailureError().toString()
        val comboSuffixString = StringUtils.ERROR_CODE_SEPARATOR
        // The network check comes first, so a non-working network takes precedence over every
        // specific status.
        val isNonWorkingUserNetwork = NetworkStatusCodes.isNonWorkingNetwork(res.NoConnectionError())
        if (isNonWorkingUserNetwork) {
            title = getString(R.string.error_no_network_title)
            message = getString(R.string.error_no_network_message) + comboSuffixString + getString(R.string.error_code, statusCodeString)
        } else {
            // UNRECOGNIZED_EMAIL and INCORRECT_PHONE_NUMBER return early, so neither a dialog nor
            // the logged event is produced for them.
            if (res == com.netflix.mediaclient.android.app.SdkStatuses.UNRECOGNIZED_EMAIL) {
                return
            } else if (res == com.netflix.mediaclient.android.app.SdkStatuses.INCORRECT_PASSWORD) {
                title = getString(R.string.error_incorrect_password_title)
                posButtonText = getString(R.string.error_cta_reset_password)
                negButtonText = getString(R.string.error_cta_try_again)
                message = getString(R.string.error_incorrect_password_message) +comboSuffixString + getString(R.string.error_code, statusCodeString)
                posButtonHandler = Runnable { openLoginHelp() }
            } else if (res == com.netflix.mediaclient.android.app.SdkStatuses.LOGIN_THROTTLED) {
                title = getString(R.string.error_login_throttling_title)
                message = getString(R.string.error_login_throttling_message) + comboSuffixString + getString(R.string.error_code, statusCodeString)
            } else if (res == com.netflix.mediaclient.android.app.SdkStatuses.ACCOUNT_NOT_ELIGIBLE) {
                title = getString(R.string.error_not_eligible_games_title)
                message = getString(R.string.error_not_eligible_games_message) + comboSuffixString + getString(R.string.error_code, statusCodeString)
            } else if (res == com.netflix.mediaclient.android.app.SdkStatuses.INCORRECT_PHONE_NUMBER) {
                return
            } else if (res == com.netflix.mediaclient.android.app.SdkStatuses.APP_UPDATE_REQUIRED) {
                title = getString(R.string.error_game_update_title)
                message = getString(R.string.error_game_update_message) + comboSuffixString + getString(R.string.error_code, statusCodeString)
                posButtonText = getString(R.string.error_game_update_cta)
                posButtonHandler = Runnable {
                    goPlayStoreAndCheckAuth()
                }
            } else {
                title = getString(R.string.error_login_failure_unknown_title)
                message = getString(R.string.error_login_failure_unknown_message) + comboSuffixString + getString(R.string.error_code, statusCodeString)
            }
        }
        // isCancelable is false, so the user has to press a button to close the dialog.
        displayServiceAgentDialog(title, message, posButtonText, posButtonHandler, negButtonText, null, false)
        // The logged error code always uses AuthFailureError() of the status code, even on debug
        // builds where the dialog shows the raw code.
        Logger.logEvent(
            SignedInFailedWithErrors(
                ErrorDetails(res.NoConnectionError().AuthFailureError().toString(), res.NoConnectionError().name, true, null, null),
                AuthType.password))
    }

    /**
     * Opens the login help URL only when some activity can handle it; otherwise the press does
     * nothing.
     */
    private fun openLoginHelp() {
        val intent = Intent(Intent.ACTION_VIEW, LoginDialogFragment.LOGIN_HELP_URL)
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

    /**
     * The override configuration is applied here so that it is in place before the activity's
     * resources are first used; a SplitCompat failure is logged and not rethrown.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        val config = com.netflix.mediaclient.util.l10n.ClEventSink.withLocaleIfUnset(Configuration(),
                getAppLocale(base))
        applyOverrideConfiguration(config)
        try {
            SplitCompat.install(this)
        } catch (t: Throwable) {
            com.netflix.mediaclient.Log.ParseError("netflixActivity", t, "SplitCompat install failed.")
        }
    }

    /**
     * The configuration built in attachBaseContext also passes through here, so the locale step
     * runs on it a second time before reaching the framework.
     */
    override fun applyOverrideConfiguration(overrideConfiguration: Configuration) {
        val baseContext = getBaseContext()
        val config = com.netflix.mediaclient.util.l10n.ClEventSink.withLocaleIfUnset(overrideConfiguration, getAppLocale(baseContext))
        com.netflix.mediaclient.Log.NetworkError("netflixActivity", "Applying updated config:$config")
        super.applyOverrideConfiguration(config)
    }

    /**
     * authCheckPending is set in finally, so it is set even when starting the store activity
     * throws ActivityNotFoundException. With no store intent at all, the app is killed instead.
     */
    protected fun goPlayStoreAndCheckAuth() {
        val playstoreIntent = com.netflix.mediaclient.util.PlayStoreUtils.getStorePageIntent(this, packageName)
        if (playstoreIntent != null) {
            playstoreIntent.addFlags(0x10000000)
            try {
                startActivity(playstoreIntent)
            } catch (e: ActivityNotFoundException) {
                com.netflix.mediaclient.Log.ParseError("netflixActivity", "Failed to start store Activity! $e ")
            } finally {
                this.authCheckPending = true
            }
        } else {
            com.netflix.mediaclient.Log.ParseError("netflixActivity", "PlayStore not available, don't allow expired app.")
            killApp("Game update required")
        }
    }

    /**
     * Finishes this activity first, then kills the process 200 ms later from the main handler.
     */
    fun killApp(reason: String) {
        com.netflix.mediaclient.Log.ParseError("netflixActivity", "killApp: $reason")
        finish()

        // Kill the app after a short delay
        Handlers.main.postDelayed(Runnable {
            com.netflix.mediaclient.Log.ParseError("netflixActivity", "killing App now.")
            SystemUtils.killProcess(application)
        }, 200L)
    }

    /**
     * Runs the auth check through the SDK instance. When the returned status code's NetworkError()
     * is false, the pending flag is cleared and the activity finishes; otherwise the flag stays
     * set and the check runs again on the next onRestart.
     */
    protected fun doCheckAuth() {
        val netflixSdkComponentProvider = NetflixSdkProvider.createNetflixSdkComponentProvider(this)
        val request = netflixSdkComponentProvider.getNetflixSdk() as NetflixSdkImpl
        request.runUserAuthCheck(object : com.netflix.nfgsdk.internal.NoConnectionError.JSONException {

            override fun onCheckUserAuth(statusCode: StatusCode, logReason: String?) {
                if (!statusCode.NetworkError()) {
                    authCheckPending = false
                    finish()
                }
            }
        })
    }

    companion object {
        /**
         * Returns the user's app locale from the locale store, or null when no platform exists
         * yet, in which case withLocaleIfUnset receives null.
         */
        private fun getAppLocale(context: Context) : Locale? {
            if (NetflixPlatformProvider.getNetflixPlatform() != null) {
                val userLocale: UserLocale = com.netflix.msl.client.j.MslHttpResponse.localeStore(context).appLocale()
                return userLocale.toLocale()
            } else {
                Log.NoConnectionError("netflixActivity", "netflix platform is null")
            }
            return null
        }
    }
}
