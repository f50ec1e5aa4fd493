/*
 * Observes the SdkAuthViewModel's profiles and its one-shot events. Profiles rebuild the button
 * list; events show the PIN dialog or the loading view, report errors, or finish the gate. A tap
 * goes to selectProfile, and a locked profile comes back as a ShowPinDialog event; once the PIN
 * dialog succeeds, it returns through onProfileUnlocked. The list and the loading view swap
 * visibility, so only one of them shows at a time.
 */
package com.netflix.mediaclient.ui.profiles_gate

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProvider
import com.netflix.mediaclient.Log
import com.netflix.mediaclient.android.app.SdkStatuses
import com.netflix.mediaclient.service.user.ProfileUtils
import com.netflix.mediaclient.servicemgr.interface_.user.UserProfile
import com.netflix.mediaclient.ui.NetflixActivityStateManager
import com.netflix.mediaclient.ui.SdkBaseActivity
import com.netflix.mediaclient.ui.api.ProfileGateReason
import com.netflix.mediaclient.ui.auth.SdkAuthViewModel
import com.netflix.mediaclient.ui.auth.SdkAuthViewModelFactory
import com.netflix.mediaclient.ui.identity.IdentityActivity
import com.netflix.mediaclient.ui.profiles_gate.pin.ProfilePinDialogFragment
import com.netflix.mediaclient.ui.widget.NetflixTextButton
import com.netflix.nfgsdk.R

/**
 * Lists the account's profiles (kids profiles left out) and switches to the one chosen: at once,
 * after its PIN, or on to the handle screen when the profile still needs a game handle.
 */
class ProfilesGateActivity : SdkBaseActivity(), ProfilePinDialogFragment.OnProfileUnlockedListener {
    override val netflixActivityName = NetflixActivityStateManager.NetflixActivityName.ProfilesGateActivity
    private lateinit var viewModel: SdkAuthViewModel
    private lateinit var profileList: LinearLayout
    private lateinit var loadingView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.profiles_gate_activity)
        // Taps outside the window do not close the gate.
        setFinishOnTouchOutside(false)
        // The reason extra is only logged; nothing else in the gate reads it.
        Log.i(TAG, "onCreate reason=${intent.getStringExtra(EXTRA_REASON)}")
        profileList = findViewById(R.id.profiles_gate_list)
        loadingView = findViewById(R.id.profiles_gate_loading)
        // Scoped to this activity, so this view model instance is separate from any owned by other
        // activities.
        viewModel = ViewModelProvider(this, SdkAuthViewModelFactory()).get(SdkAuthViewModel::class.java)
        viewModel.profiles.observe(this) { profiles: List<UserProfile> -> showProfiles(profiles) }
        viewModel.navigateTo.observe(this) { event: SdkAuthViewModel.Event? -> handleEvent(event) }
        // After a recreation the view model still holds the list and the observer delivers it, so
        // neither the spinner nor a second fetch happens.
        if (viewModel.profiles.value == null) {
            showLoading(true)
            viewModel.fetchProfilesList()
        }
    }

    private fun showProfiles(profiles: List<UserProfile>) {
        showLoading(false)
        profileList.removeAllViews()
        for (profile in profiles) {
            val item = layoutInflater.inflate(R.layout.profiles_gate_item, profileList, false) as NetflixTextButton
            // Locked profiles get a distinct label from a string resource that takes the profile
            // name.
            item.text = if (profile.isProfilePinLocked()) {
                getString(R.string.profiles_gate_locked_profile, profile.getProfileName())
            } else {
                profile.getProfileName()
            }
            item.tag = profile.getProfileGuid()
            item.setOnClickListener { viewModel.selectProfile(profile) }
            profileList.addView(item)
        }
    }

    private fun handleEvent(event: SdkAuthViewModel.Event?) {
        Log.i(TAG, "event $event")
        when (event) {
            is SdkAuthViewModel.Event.ShowPinDialog -> {
                // The tag check keeps a repeated event, or a dialog restored after recreation,
                // from opening a second PIN dialog.
                if (supportFragmentManager.findFragmentByTag(ProfilePinDialogFragment.TAG) == null) {
                    ProfilePinDialogFragment.newInstance(event.profile.getProfileGuid())
                        .show(supportFragmentManager, ProfilePinDialogFragment.TAG)
                }
            }
            is SdkAuthViewModel.Event.ShowLoading -> showLoading(true)
            is SdkAuthViewModel.Event.Close -> finish()
            is SdkAuthViewModel.Event.NavigateTo -> {
                // Only the HANDLE_CREATION destination is acted on; other destinations are
                // ignored.
                if (event.destination == SdkAuthViewModel.AuthFlow.HANDLE_CREATION) startHandleCreation()
            }
            is SdkAuthViewModel.Event.ShowError -> {
                // Hides the spinner, so the list is visible again whichever branch follows.
                showLoading(false)
                // A profile list that cannot be loaded ends the gate; a failed switch lets the
                // user choose again.
                if (event.status == SdkStatuses.USER_NOT_LOGGED_IN) finish() else handleErrors(event.status)
            }
            else -> {}
        }
    }

    override fun onProfileUnlocked(profile: UserProfile?) {
        // A null profile, or one that already has its handle, just ends the gate.
        if (profile != null && ProfileUtils.needsHandle(profile)) startHandleCreation() else finish()
    }

    private fun startHandleCreation() {
        IdentityActivity.startIdentityCreationActivity(this)
        // Finishing right after starting the handle screen means leaving that screen does not
        // return to the gate.
        finish()
    }

    private fun showLoading(show: Boolean) {
        loadingView.visibility = if (show) View.VISIBLE else View.GONE
        profileList.visibility = if (show) View.GONE else View.VISIBLE
    }

    companion object {
        private const val TAG = "ProfilesGateActivity"
        private const val EXTRA_REASON = "reason"

        fun startProfilesGatesActivity(context: Context) {
            context.startActivity(intentFor(context))
        }

        fun startProfilesGatesActivity(context: Context, reason: ProfileGateReason) {
            // The enum's name is sent as a string under EXTRA_REASON.
            context.startActivity(intentFor(context).putExtra(EXTRA_REASON, reason.name))
        }

        // NEW_TASK lets a non-Activity context start the gate.
        private fun intentFor(context: Context) =
            Intent(context, ProfilesGateActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
