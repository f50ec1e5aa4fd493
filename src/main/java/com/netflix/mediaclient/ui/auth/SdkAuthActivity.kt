/*
 * Runs the game SDK sign-in screen as a host for dialogs that are driven by SdkAuthViewModel.
 * onCreate first checks the intent for a profile-gate reason, then gets the view model, asks it to
 * check auth status and observes its navigateTo stream. Each event reaches the static
 * handleNavigateEvent, which picks the welcome dialog, the login dialog, the profiles gate, an
 * error path or finish(). The two start helpers in the companion are the entry points from other
 * code, and one of them adds the reason extra that handleIntent reads back.
 */
package com.netflix.mediaclient.ui.auth

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.netflix.mediaclient.Log
import com.netflix.mediaclient.android.app.SdkStatuses
import com.netflix.mediaclient.service.ContextUtils
import com.netflix.mediaclient.ui.NetflixActivityStateManager
import com.netflix.mediaclient.ui.SdkBaseActivity
import com.netflix.mediaclient.ui.api.ProfileGateReason
import com.netflix.mediaclient.ui.auth.login.LoginDialogFragment
import com.netflix.mediaclient.ui.auth.welcome.WelcomeDialogFragment
import com.netflix.mediaclient.ui.profiles_gate.ProfilesGateActivity
import com.netflix.mediaclient.util.SystemUtils
import com.netflix.nfgsdk.R

class SdkAuthActivity : SdkBaseActivity() {
    /**
     * Assigned in onCreate through ViewModelProvider, so a recreated activity gets the same view
     * model instance and its currentFlow.
     */
    private lateinit var viewModel : SdkAuthViewModel
    override val netflixActivityName = NetflixActivityStateManager.NetflixActivityName.SdkAuthActivity
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log("onCreate()")
        // This runs before the view model exists; if it forwards and calls finish(), onCreate
        // still runs to the end.
        handleIntent(intent)
        SystemUtils.enableStrictMode()
        SystemUtils.hideSystemBars(this)
        viewModel = ViewModelProvider(this, SdkAuthViewModelFactory()).get(SdkAuthViewModel::class.java)
        // The WELCOME event is posted before the observer is attached, but LiveData hands its
        // latest value to an observer once it becomes active, so the event is not lost.
        viewModel.checkAuthStatus()
        viewModel.navigateTo.observe(this) { handleNavigateEvent(this, it) }
        // Touches outside the window must not close the activity.
        setFinishOnTouchOutside(false)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A running instance that receives an intent with a reason also forwards to the profiles
        // gate and finishes.
        handleIntent(intent)
    }

    override fun onResume() {
        log("onResume()")
        super.onResume()
    }

    override fun onPause() {
        log("onPause()")
        super.onPause()
    }

    override fun finish() {
        log("finishing activity...")
        super.finish()
    }

    override fun onDestroy() {
        Log.NetworkError("SdkAuthActivity", "onDestroy() activity")
        super.onDestroy()
    }

    /**
     * Dismisses any welcome dialog first, so only one auth dialog is shown. An existing login
     * dialog is reset instead of being stacked a second time.
     */
    private fun showLoginDialog() {
        val welcomeDialog = supportFragmentManager.findFragmentByTag(WelcomeDialogFragment.TAG) as? WelcomeDialogFragment
        welcomeDialog?.dismiss()
        val loginDialogFragment = supportFragmentManager.findFragmentByTag(LoginDialogFragment.TAG)
        if (loginDialogFragment == null) {
            LoginDialogFragment().also {
                it.isCancelable = false
                it.show(supportFragmentManager, LoginDialogFragment.TAG)
            }
        } else {
            (loginDialogFragment as? LoginDialogFragment)?.reset()
        }
    }

    private fun showWelcomeDialog() {
        // Shows the dialog only when no fragment with the welcome tag exists, so repeated WELCOME
        // events do not stack dialogs.
        supportFragmentManager.findFragmentByTag(WelcomeDialogFragment.TAG) ?: run {
            WelcomeDialogFragment().also {
                it.isCancelable = false
                it.show(supportFragmentManager, WelcomeDialogFragment.TAG)
            }
        }
    }

    // A profile gate reason in the intent forwards straight to the profiles gate.
    private fun handleIntent(intent: Intent) {
        val reasonStr = intent.getStringExtra("reason")
        reasonStr?.let {
            // The string is written as reason.name by startSdkAuthActivityForProfileGate, so
            // valueOf maps it back to the same constant.
            val reason = ProfileGateReason.valueOf(reasonStr)
            ProfilesGateActivity.startProfilesGatesActivity(this, reason)
            finish()
        }
    }

    companion object {
        const val TAG = "SdkAuthActivity"

        private fun log(message: String) {
            Log.NetworkError("SdkAuthActivity", message)
        }

        fun startSdkAuthActivity(context: Context) {
            context.startActivity(Intent(context, SdkAuthActivity::class.java).apply {
                // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an
                // Activity, such as the application context.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            })
        }

        fun startSdkAuthActivityForProfileGate(
            context: Context,
            reason: ProfileGateReason
        ) {
            context.startActivity(Intent(context, SdkAuthActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra("reason", reason.name)
            })
        }

        /**
         * Static so the observer lambda passes the activity in explicitly.
         */
        private fun handleNavigateEvent(
            activity: SdkAuthActivity,
            event: SdkAuthViewModel.Event?
        ) {
            log("VM navigate event $event")
            // ShowPinDialog, ShowLoading and null events land in the empty else branch and are
            // ignored here.
            when (event) {
                is SdkAuthViewModel.Event.NavigateTo -> {
                    log("launchDialog ${event.destination}")
                    when (event.destination) {
                        SdkAuthViewModel.AuthFlow.WELCOME -> {
                            if (SystemUtils.meetsDeviceRequirements()) {
                                activity.showWelcomeDialog()
                            } else {
                                // When the device falls short, a notice comes first, and its OK
                                // action then shows the welcome dialog, so the flow still goes on.
                                activity.displayServiceAgentDialog(
                                    activity.getString(R.string.ngp_device_requirements_not_met_title),
                                    activity.getString(R.string.npg_device_requirements_not_met_message),
                                    activity.getString(R.string.label_ok),
                                    { activity.showWelcomeDialog() },
                                    true
                                )
                            }
                        }

                        SdkAuthViewModel.AuthFlow.LOGIN -> {
                            activity.showLoginDialog()
                        }

                        SdkAuthViewModel.AuthFlow.PROFILES_GATE -> {
                            log("showProfilesGate and finish activity")
                            // Starts the profiles gate and closes this activity, so back
                            // navigation does not return to the auth dialogs.
                            activity.startActivity(Intent(activity, ProfilesGateActivity::class.java))
                            activity.finish()
                        }

                        else -> {
                            // HANDLE_CREATION reaches this branch and is only logged.
                            Log.NetworkError(
                                "SdkAuthActivity",
                                "Flow ${event.destination.name} is not handled yet."
                            )
                        }
                    }
                }

                is SdkAuthViewModel.Event.ShowError -> {
                    log("showErrorDialog and launch flow: ${event.destination} error: ${event.status}")
                    when (event.destination) {
                        SdkAuthViewModel.AuthFlow.LOGIN -> {
                            // Compared by identity with the shared APP_UPDATE_REQUIRED instance.
                            // On a match, no dialog is shown, and the game app context is told
                            // only when both the client context and the game context are non-null.
                            if (event.status === SdkStatuses.APP_UPDATE_REQUIRED) {
                                Log.NetworkError("SdkAuthActivity", "Starting onAppUpdateRequired workflow")
                                ContextUtils.getClientContext()?.also {
                                    it.gameAppContext()?.onAppUpdateRequired()
                                }
                            } else {
                                // Shows the login dialog, or resets an open one, before reporting
                                // the error.
                                activity.showLoginDialog()
                                activity.handleErrors(event.status)
                            }
                        }

                        else -> {
                            // An error for any flow other than LOGIN, such as PROFILES_GATE,
                            // closes the activity.
                            activity.finish()
                        }
                    }
                }

                is SdkAuthViewModel.Event.Close -> {
                    log("VM navigate close event")
                    activity.finish()
                }

                else -> {}
            }
        }
    }
}
