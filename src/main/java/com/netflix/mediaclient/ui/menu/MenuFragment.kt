/*
 * Shows the in-game menu screen: the profile list with a switcher, a button to create or manage a
 * game handle, help and guideline links, sign-out, and version and device-ID details. onCreateView
 * wires every view to an activity-scoped MenuSettingsViewModel, observes its profiles, navigateTo
 * and esn LiveData, and starts the first profile fetch. Profile data arrives through
 * handleResponse, and every other outcome arrives as an Event that handleEvent turns into dialogs,
 * toasts, activity launches or the loading overlay. The loading overlay is set by the Loading
 * event and cleared by hideLoadingScreen, which several success and error paths call.
 */
package com.netflix.mediaclient.ui.menu

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.netflix.cl.model.game.mobile.ErrorType
import com.netflix.mediaclient.ShownErrorReporter
import com.netflix.mediaclient.Log
import com.netflix.mediaclient.LogTagHolder
import com.netflix.mediaclient.StatusCode
import com.netflix.mediaclient.service.user.ProfileUtils
import com.netflix.mediaclient.servicemgr.interface_.user.UserProfile
import com.netflix.mediaclient.ui.NetflixActivity
import com.netflix.mediaclient.ui.NetflixFragment
import com.netflix.mediaclient.ui.identity.IdentityActivity
import com.netflix.mediaclient.ui.menu.MenuSettingsViewModel.Event
import com.netflix.mediaclient.ui.profiles_gate.ProfilesGateActivity
import com.netflix.mediaclient.ui.profiles_gate.pin.ProfilePinDialogFragment
import com.netflix.mediaclient.ui.web_view.AccountWebViewActivity
import com.netflix.mediaclient.ui.web_view.ExternalLinkActivity
import com.netflix.mediaclient.ui.widget.NetflixTextButton
import com.netflix.mediaclient.util.SystemUtils
import com.netflix.mediaclient.util.DialogUtils
import com.netflix.mediaclient.util.LocaleUrls
import com.netflix.mediaclient.util.StringUtils
import com.netflix.mediaclient.util.ConnectivityUtils
import com.netflix.nfgsdk.R
import com.netflix.nfgsdk.databinding.MenuFragmentBinding

class MenuFragment : NetflixFragment() {

    /**
     * The companion provides the log tag through LogTagHolder and repeats it as TAG for the Log
     * calls in handleEvent.
     */
    companion object : LogTagHolder("MenuFragment") {
        public const val TAG: String = "MenuFragment"
        fun newInstance() = MenuFragment()
    }

    private lateinit var viewModel: MenuSettingsViewModel
    private lateinit var binding: MenuFragmentBinding
    private lateinit var signOutSetting: NetflixTextButton
    /**
     * Stays false until the first onPause, so the first onResume does not fetch again after
     * onCreateView has already fetched.
     */
    private var shouldRefetchProfiles = false
    /**
     * Holds the most recent copy-ESN observer so the next click can remove it before adding a new
     * one.
     */
    private var copyEsnObserver: Observer<String>? = null
    private var loadingView: ProgressBar? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = MenuFragmentBinding.inflate(inflater, container, false)
        loadingView = binding.root.findViewById(R.id.loading_view)

        activity?.let {
            // The provider is keyed on the activity, so the same view model instance lives across
            // this fragment's view recreations and is shared with anything else in that activity
            // that asks for it.
            viewModel = ViewModelProvider(it, MenuSettingsViewModelFactory()).get(MenuSettingsViewModel::class.java)
        }
        // The observer is attached before the fetch calls below, so their results reach
        // handleResponse. LiveData also redelivers the latest list to a newly recreated view.
        viewModel.profiles.observe(viewLifecycleOwner, Observer { handleResponse(it) })
        fetchProfilesList()
        refreshProfilesListAsync()
        viewModel.navigateTo.observe(viewLifecycleOwner, Observer { handleEvent(it) })

        // populate the app icon
        activity?.packageName?.let { packageName ->
            val applicationInfo: ApplicationInfo? = activity?.packageManager?.getPackageInfo(packageName, PackageManager.GET_META_DATA)?.applicationInfo
            applicationInfo?.icon?.let { icon ->
                binding.appIcon.setImageResource(icon)
            }
        }

        // launch handle creation
        binding.handleButton.setOnClickListener {
            activity?.let {
                IdentityActivity.startIdentityCreationActivity(it)
            }
        }

        binding.appIcon.setOnClickListener {
            // The profiles gate opens only when the current profile exists and
            // ProfileUtils.needsHandle reports true. A null profile compares unequal to true, so
            // it skips the launch. The activity is finished in every case.
            if (viewModel.getCurrentProfile()?.let { ProfileUtils.needsHandle(it) } == true) {
                startActivity(Intent(activity, ProfilesGateActivity::class.java))
            }
            activity?.finish()
        }

        binding.profileSelector.setProfileSelectedListener(object : ProfileSelectorView.OnProfileSelectedListener {
            // The avatar view is ignored. Only the profile goes on to selectProfile, which checks
            // connectivity first.
            override fun onProfileSelected(profileInfo: UserProfile, avatarView: View) {
                selectProfile(profileInfo)
            }
        })

        binding.communityGuidelinesLink.setOnClickListener {
            ExternalLinkActivity.startActivity(requireActivity(),
                LocaleUrls.withLocale("https://help.example/legal/gamescommunityguidelines"))
        }

        binding.copyEsn.setOnClickListener {
            // The copy runs whenever esn holds a value, at once if it already has one. Each click
            // replaces the earlier click's observer, which lasts for the fragment's lifetime.
            copyEsnObserver?.let { viewModel.esn.removeObserver(it) }
            copyEsnObserver = Observer<String> { esn ->
                // copy the ESN to the clipboard
                (context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
                    ?.setPrimaryClip(ClipData.newPlainText("ESN", esn))
            }.also { viewModel.esn.observe(this, it) }
        }

        binding.helpLink.setOnClickListener {
            ExternalLinkActivity.startActivity(requireActivity(),
                LocaleUrls.withLocale("https://help.example/help?headless=true"))
        }

        signOutSetting = binding.signOutSetting
        signOutSetting.setOnClickListener {
            activity?.let {
                DialogUtils.showImmersive(AlertDialog.Builder(it, R.style.CustomAlertDialogStyle)
                .setTitle(R.string.logout_confirmation_dialog_title)
                .setMessage(R.string.logout_confirmation_dialog_message)
                .setNegativeButton(R.string.label_cancel, null)
                .setPositiveButton(R.string.logout_confirmation_dialog_cta) { _, _ ->
                    viewModel.logout()
                })
            }
        }

        // Observing after loadEsn is safe because LiveData gives a new observer the latest value
        // when it subscribes, whether loadEsn has already set it or sets it later.
        viewModel.loadEsn()
        viewModel.esn.observe(viewLifecycleOwner, Observer { esn ->
            binding.infoSection.esnText.text = getString(R.string.label_help_esn, esn)
        })

        binding.infoSection.sdkVersionText.let {
            // A long press reveals the game version and ESN lines, which are otherwise hidden.
            // Returning true consumes the event so no normal click follows.
            it.setOnLongClickListener {
                binding.infoSection.gameAppVersionText.visibility = View.VISIBLE
                binding.infoSection.esnText.visibility = View.VISIBLE
                true
            }
            it.text = getString(R.string.label_help_sdk_version, viewModel.getNgpVersion())
        }
        activity?.let {activity ->
            binding.infoSection.gameAppVersionText.text = activity.getString(R.string.label_help_game_app_version,
                    viewModel.getGameAppVersion(activity.applicationContext))
        }
        // This must run after signOutSetting is assigned above. Calling it earlier would hit the
        // uninitialized lateinit property.
        updateSignOutVisibility()
        return binding.root
    }

    /**
     * Tests the event against each case in turn and returns after the first match. Close, Loading
     * and ShowTokenError are compared with == because they carry no data; the rest are matched by
     * type to read their fields. A null or unmatched event does nothing.
     */
    private fun handleEvent(event: Event?) {
        if (event == Event.Close) {
            activity?.finish()
            return
        }

        if (event is Event.ShowProfileSwitchOfflineError) {
            // Moves the selector back to the current profile so the tapped profile does not stay
            // highlighted after a switch that did not happen.
            viewModel.getCurrentProfile()?.let {
                binding.profileSelector.updateUIForSelectedProfile(it.profileGuid)
            }
            context?.let {
                DialogUtils.showImmersive(AlertDialog.Builder(it, R.style.CustomAlertDialogStyle)
                    .setTitle(resources.getText(R.string.error_offline_switch_profile_title))
                    .setMessage(resources.getText(R.string.error_offline_switch_profile_message))
                    .setPositiveButton(android.R.string.ok, null))
                ShownErrorReporter.reportErrorCode(ErrorType.network, "error_offline_profile_switch",
                    StatusCode.NETWORK_ERROR.AuthFailureError().toString(), true)
            }
            loadingView?.visibility = View.INVISIBLE
            return
        }

        if (event is Event.ShowProfileSwitchError) {
            // Only the case the code maps to SWITCH_PROFILE_NOT_MATURE_ENOUGH keeps the menu open,
            // with log-out and try-again actions. Any other switch failure shows a toast and
            // closes the activity. Both paths report the status.
            if (event.status.NoConnectionError() == StatusCode.SWITCH_PROFILE_NOT_MATURE_ENOUGH) {
                (activity as? NetflixActivity)?.apply {
                    displayServiceAgentDialog(
                        getString(R.string.error_maturity_rating_title),
                        getString(R.string.error_maturity_rating_message)
                            .plus(StringUtils.ERROR_CODE_SEPARATOR).plus(StringUtils.ERROR_CODE_SEPARATOR)
                            .plus(getString(R.string.error_code,
                                if (SystemUtils.isDebugBuild) StatusCode.SWITCH_PROFILE_NOT_MATURE_ENOUGH.toString()
                                else StatusCode.SWITCH_PROFILE_NOT_MATURE_ENOUGH.AuthFailureError().toString())),
                        getString(R.string.error_log_out),
                            { viewModel.logout() },
                        getString(R.string.error_try_again),
                            { viewModel.refreshProfilesList() },
                        false)
                }
                // As in the offline case, the selector is put back on the profile that is still
                // active.
                viewModel.getCurrentProfile()?.let {
                    binding.profileSelector.updateUIForSelectedProfile(it.profileGuid)
                }
                hideLoadingScreen()
            } else {
                Toast.makeText(context,
                    resources.getText(R.string.nflx_switch_profile_error), Toast.LENGTH_LONG).show()
                activity?.finish()
            }
            ShownErrorReporter.reportStatus(ErrorType.identity, event.status, true)
            return
        }

        if (event is Event.ShowLogoutError) {
            // The backend message goes only to the log. The user sees a generic toast, and the
            // screen stays open.
            Log.NetworkError(TAG, "Unable to log user out, message from backend ".plus(event.message))
            Toast.makeText(context, resources.getText(R.string.nflx_logout_error), Toast.LENGTH_LONG).show()
            ShownErrorReporter.reportStatus(ErrorType.identity, event.status, true)
            return
        }

        if (event is Event.ShowRefreshProfilesError) {
            Log.NetworkError(TAG, "unable to fetch latest profiles from server")
            Toast.makeText(context, resources.getText(R.string.error_no_network_message), Toast.LENGTH_LONG).show()
            hideLoadingScreen()
            ShownErrorReporter.reportErrorCode(ErrorType.network, "error_no_network_message",
                StatusCode.NETWORK_ERROR.AuthFailureError().toString(), true)
            return
        }

        if (event is Event.ShowPinDialog) {
            activity?.supportFragmentManager?.apply {
                // The dialog is shown through the activity's fragment manager, not this fragment's
                // child manager, and receives only the profile's GUID.
                ProfilePinDialogFragment.newInstance(event.profile.profileGuid).show(this, "ProfilePinDialogFragment_TAG")
            }
            return
        }

        if (event is Event.ShowHandleCreationFlow) {
            activity?.let {
                IdentityActivity.startIdentityCreationActivity(it)
            }
            return
        }

        if (event is Event.ShowInAppWebView) {
            activity?.let {
                AccountWebViewActivity.startActivity(it, event.url)
            }
            return
        }
        if (event == Event.Loading) {
            // Dims the content to 40% and disables it while the spinner shows. hideLoadingScreen
            // restores full opacity, re-enables the content and removes the spinner from layout
            // with GONE.
            binding.contentContainer.alpha = 0.4f
            binding.contentContainer.isEnabled = false
            loadingView?.visibility = View.VISIBLE
            return
        }

        // show toast for error in fetching authentication token for in app web view
        if (event == Event.ShowTokenError) {
            Toast.makeText(requireContext(), R.string.inapp_webview_autologin_token_failure, Toast.LENGTH_SHORT).show()
            return
        }
    }

    /**
     * Public pass-through so the host and onResume can trigger a fetch without reaching into the
     * view model.
     */
    fun fetchProfilesList() {
        viewModel.fetchProfilesList()
    }

    fun refreshProfilesListAsync() {
        viewModel.refreshProfilesListAsync()
    }

    /**
     * Network changes only affect the sign-out button here. The profile list is not refetched.
     */
    fun onNetworkChange() {
        updateSignOutVisibility()
    }

    fun onHandleUpdated() {
        // Calls the same view model refresh as the maturity dialog's try-again action.
        viewModel.refreshProfilesList()
    }

    fun hideLoadingScreen() {
        binding.contentContainer.alpha = 1.0f
        binding.contentContainer.isEnabled = true
        loadingView?.visibility = View.GONE
    }

    fun onActivityBackPressed() {
        // Uses the same needs-handle check as the app icon click, but does not finish the
        // activity.
        if (viewModel.getCurrentProfile()?.let { ProfileUtils.needsHandle(it) } == true) {
            startActivity(Intent(activity, ProfilesGateActivity::class.java))
        }
    }

    private fun updateSignOutVisibility() {
        val connected = ConnectivityUtils.isConnected(activity)
        // INVISIBLE hides the button while keeping its space in the layout, so the rows around it
        // do not shift when connectivity changes.
        signOutSetting.visibility = if (connected) View.VISIBLE else View.INVISIBLE
    }

    override fun onResume() {
        super.onResume()
        // refresh profile list on backward navigation
        if (shouldRefetchProfiles) {
            fetchProfilesList()
        }
    }

    override fun onPause() {
        super.onPause()
        shouldRefetchProfiles = true
    }

    private fun handleResponse(response: List<UserProfile>?) {
        // A null list leaves the selector and handle button as they are, but the loading screen is
        // still hidden below, so a failed or empty delivery does not leave the overlay up.
        response?.let { profiles ->
            viewModel.getCurrentProfile()?.let { currentProfile ->
                binding.profileSelector.setProfiles(profiles, currentProfile)
                // The label depends only on fullHandle. For example, null or "" gives the create
                // label, and any non-empty handle gives the manage label.
                binding.handleButton.text = if (!currentProfile.fullHandle.isNullOrEmpty()) {
                    this.getText(R.string.menu_manage_game_handle_button)
                } else {
                    this.getText(R.string.menu_create_game_handle_button)
                }
            }
        }
        hideLoadingScreen()
    }

    private fun selectProfile(profile: UserProfile) {
        // Checks connectivity before calling the view model, so an offline tap goes to
        // handleNoNetworkConnectivity and no switch request is sent.
        val connected = ConnectivityUtils.isConnected(activity)
        if (connected) {
            viewModel.selectProfile(profile)
        } else {
            viewModel.handleNoNetworkConnectivity()
        }
    }

}
