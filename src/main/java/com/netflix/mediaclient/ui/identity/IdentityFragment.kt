/*
 * Drives a screen where the user creates or changes their game handle, tying an activity-scoped
 * IdentityViewModel to IdentityFragmentBinding views. Profile data arrives through the profile
 * observer into populateProfileFields, which fills the card and installs a text watcher. Each edit
 * then runs manageUserInputText, which rejects input locally or asks the view model for an
 * availability check. Check and save outcomes return as uiEvents and are routed to
 * updateHandleAvailability and handleSetHandleResult, which restyle the input, toggle saving or
 * show dialogs. A successful save finishes the host activity with RESULT_OK; failed saves are
 * reported through ShownErrorReporter.
 */
package com.netflix.mediaclient.ui.identity

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.Html.FROM_HTML_MODE_LEGACY
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.netflix.cl.model.game.mobile.ErrorType
import com.netflix.mediaclient.ShownErrorReporter
import com.netflix.mediaclient.StatusCode
import com.netflix.mediaclient.servicemgr.interface_.user.UserProfile
import com.netflix.mediaclient.ui.NetflixActivity
import com.netflix.mediaclient.ui.NetflixFragment
import com.netflix.mediaclient.ui.identity.interstitial.InterstitialDialogFragment
import com.netflix.mediaclient.util.SystemUtils
import com.netflix.mediaclient.util.StringUtils
import com.netflix.mediaclient.util.ConnectivityUtils
import com.netflix.nfgsdk.R
import com.netflix.nfgsdk.databinding.IdentityFragmentBinding
import com.netflix.nfgsdk.internal.playeridentity.HandleRequestStatus
import com.netflix.nfgsdk.internal.playeridentity.network.CheckHandleAvailabilityRequest
import com.netflix.nfgsdk.internal.playeridentity.network.SetHandleRequest

class IdentityFragment : NetflixFragment() {

    companion object {
        const val TAG = "IdentityFragment"

        fun newInstance(): IdentityFragment = IdentityFragment()
    }

    /**
     * Assigned in onCreateView only when the fragment has an activity; every later use assumes
     * that assignment happened.
     */
    private lateinit var viewModel: IdentityViewModel
    private lateinit var binding: IdentityFragmentBinding

    /**
     * Latest profile from the view model, possibly null; manageUserInputText reads it to treat the
     * user's current handle as available without a check, and the description setup reads it to
     * choose its wording.
     */
    private var userProfile: UserProfile? = null
    /**
     * True only for a fresh creation; while true, every profile emission overwrites the input with
     * the profile's handle.
     */
    private var shouldPrefillHandle = true
    /**
     * Kept so the watcher installed by an earlier profile emission can be detached before a new
     * one is added.
     */
    private var handleWatcher: TextWatcher? = null
    /**
     * Read by onNetworkChange; while false, a connectivity change does not re-validate the input.
     */
    internal var needsRecheck = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = IdentityFragmentBinding.inflate(inflater, container)

        // ViewModelProvider keyed on the activity returns the same IdentityViewModel to every
        // fragment of that activity, so its state outlives this fragment's view.
        activity?.let {
            viewModel = ViewModelProvider(it, IdentityViewModelFactory())
                .get(IdentityViewModel::class.java)
        }

        // A non-null bundle means the fragment is being recreated, so the profile's handle must
        // not replace the text the input already holds.
        shouldPrefillHandle = savedInstanceState == null

        // Observing with viewLifecycleOwner stops delivery once the view is destroyed, so the
        // handlers never touch a stale binding; events other than the two result types are
        // ignored.
        viewModel.uiEvents.observe(viewLifecycleOwner) { event ->
            when (event) {
                is IdentityViewModel.Event.HandleAvailabilityResult -> updateHandleAvailability(event.status)
                is IdentityViewModel.Event.SetHandleResult -> handleSetHandleResult(event.status)
                else -> {}
            }
        }

        viewModel.profile.observe(viewLifecycleOwner) { populateProfileFields(it) }
        // Starts loading profiles; the result reaches populateProfileFields through the profile
        // observer above.
        viewModel.fetchProfilesList()

        binding.toolbar.setNavigationOnClickListener { onBackClicked(it) }
        binding.saveButton.setOnClickListener { onSaveClicked(it) }

        return binding.root
    }

    private fun onBackClicked(view: View) {
        activity?.onBackPressed()
    }

    private fun onSaveClicked(view: View) {
        // Offline saves never reach the view model: a NetworkError result is built locally and
        // sent through the same handler, so the user gets the same dialog and report as a failed
        // request.
        if (ConnectivityUtils.isConnected(activity)) {
            viewModel.setHandle(binding.handleInput.text.toString())
            // The button is disabled and its label squashed to zero width while the progress bar
            // shows; handleSetHandleResult restores all three.
            binding.saveButton.isEnabled = false
            binding.progressBar.visibility = View.VISIBLE
            binding.saveButton.textScaleX = 0F
        } else {
            handleSetHandleResult(SetHandleRequest.Result(HandleRequestStatus.NetworkError, null, null))
        }
    }

    /**
     * Handles the outcome of a save. The button and progress bar are reset before anything else,
     * so even a null result, which returns right after, leaves the screen usable again.
     */
    private fun handleSetHandleResult(result: SetHandleRequest.Result?) {

        binding.saveButton.isEnabled = true
        binding.progressBar.visibility = View.GONE
        binding.saveButton.textScaleX = 1F

        val noConnectionError = result?.status() ?: return
        var cLCode: ErrorType
        var cLAction: String
        var errorStatusCode: StatusCode? = null
        when (noConnectionError) {
            HandleRequestStatus.Ok -> {
                val resultIntent = Intent()
                // An empty intent is returned, so the caller learns only that the save succeeded.
                activity?.setResult(Activity.RESULT_OK, resultIntent)
                activity?.finish()
            }
            HandleRequestStatus.NetworkError -> {
                showErrorDialog(
                    getString(R.string.error_no_network_title),
                    getString(R.string.error_no_network_message)
                )
                cLCode = ErrorType.network
                cLAction = "error_set_handle_no_network"
                errorStatusCode = StatusCode.NETWORK_ERROR
                // The report carries the Int from AuthFailureError() of the status code, passed as
                // a string.
                ShownErrorReporter.reportErrorCode(cLCode, cLAction, errorStatusCode.AuthFailureError().toString(), true)
            }
            // Both server statuses share one generic failure dialog and one report action.
            HandleRequestStatus.ServerInternalError, HandleRequestStatus.ServerUnavailableError -> {
                showErrorDialog(
                    getString(R.string.error_login_failure_unknown_title),
                    getString(R.string.error_login_failure_unknown_message)
                )
                cLCode = ErrorType.network
                cLAction = "error_set_handle_server_unavailable"
                errorStatusCode = StatusCode.SERVER_ERROR
                ShownErrorReporter.reportErrorCode(cLCode, cLAction, errorStatusCode.AuthFailureError().toString(), true)
            }
            else -> {
                // Any other status, such as validation or moderation failures, is described by the
                // server alert; each missing alert part falls back to a local string.
                val fields = result.alert()
                // Without a NetflixActivity host no dialog is shown, but the error below is still
                // reported.
                if (activity is NetflixActivity) {
                    var dialogTitle = fields?.title()?.localized()?.value()
                    if (dialogTitle == null) {
                        dialogTitle = getString(R.string.handle_error_dialog_title)
                    }
                    var message = fields?.message()?.localized()?.value()
                    if (message == null) {
                        message = getString(R.string.handle_error_dialog_message_generic)
                    }
                    // Only the three public-handle codes are recognised; any other code leaves
                    // errorStatusCode null and the message unchanged.
                    val errorCode = fields?.errorCode()?.toInt()
                    if (errorCode != null &&
                        errorCode == StatusCode.PUBLIC_HANDLE_REGEX_VALIDATION_ERROR.AuthFailureError()
                    ) {
                        errorStatusCode = StatusCode.PUBLIC_HANDLE_REGEX_VALIDATION_ERROR
                    } else if (errorCode != null &&
                        errorCode == StatusCode.PUBLIC_HANDLE_MODERATION_ERROR.AuthFailureError()
                    ) {
                        errorStatusCode = StatusCode.PUBLIC_HANDLE_MODERATION_ERROR
                    } else if (errorCode != null &&
                        errorCode == StatusCode.PUBLIC_HANDLE_UNAVAILABLE_ERROR.AuthFailureError()
                    ) {
                        errorStatusCode = StatusCode.PUBLIC_HANDLE_UNAVAILABLE_ERROR
                    }

                    if (errorStatusCode != null) {
                        // The code is appended after StringUtils.ERROR_CODE_SEPARATOR: debug
                        // builds show errorStatusCode.toString(), other builds the Int from
                        // AuthFailureError(). For example, a moderation code yields the alert
                        // message, then the separator, then the error_code string built from that
                        // value.
                        message += StringUtils.ERROR_CODE_SEPARATOR + (if (SystemUtils.isDebugBuild) {
                            getString(R.string.error_code, errorStatusCode.toString())
                        } else {
                            getString(R.string.error_code, errorStatusCode.AuthFailureError().toString())
                        })
                    }

                    var confirmLabel = fields?.cta()
                        ?.label()?.localized()?.value()
                    if (confirmLabel == null) {
                        confirmLabel = getString(R.string.label_ok)
                    }
                    (activity as NetflixActivity).displayServiceAgentDialog(
                        dialogTitle,
                        message,
                        confirmLabel,
                        this::onServiceDialogDismissed,
                        true
                    )
                }
                cLCode = ErrorType.network
                cLAction = "error_set_handle_server_other"
                // The server's own code string is reported when present; otherwise the code of
                // StatusCode.UNKNOWN is used.
                val errorCodeString =
                    fields?.errorCode() ?: StatusCode.UNKNOWN.AuthFailureError().toString()
                ShownErrorReporter.reportErrorCode(cLCode, cLAction, errorCodeString, true)
            }
        }
    }

    /**
     * Casts the activity to NetflixActivity, so it must only run while attached to such a host; a
     * null title falls back to the generic handle error title.
     */
    private fun showErrorDialog(title: String?, message: String) {
        (activity as NetflixActivity).displayServiceAgentDialog(
            title ?: getString(R.string.handle_error_dialog_title),
            message,
            this::onErrorDialogDismissed,
            true
        )
    }

    /**
     * Opens the interstitial dialog on the activity's fragment manager; does nothing when
     * detached.
     */
    private fun showInterstitial(view: View) {
        activity?.let {
            InterstitialDialogFragment().show(it.supportFragmentManager, InterstitialDialogFragment.TAG)
        }
    }

    /**
     * Tightens the vertical padding only when the input loses focus while empty; any other state
     * uses 8dp top and bottom. Sizes use the system display metrics, so at density 2.0 the 16dp
     * sides become 32px and the 4dp top becomes 8px; toInt() drops any fraction.
     */
    private fun onHandleFocusChanged(view: View, hasFocus: Boolean) {
        if (!hasFocus && binding.handleInput.text.isNullOrEmpty()) {
            binding.handleContainer.setPadding(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16F, Resources.getSystem().displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4F, Resources.getSystem().displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16F, Resources.getSystem().displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6F, Resources.getSystem().displayMetrics).toInt()
            )
        } else {
            binding.handleContainer.setPadding(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16F, Resources.getSystem().displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8F, Resources.getSystem().displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16F, Resources.getSystem().displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8F, Resources.getSystem().displayMetrics).toInt()
            )
        }
    }

    /**
     * Validates the input on every edit in a fixed order: empty, shorter than minLength, longer
     * than maxLength, failing the regex, equal to the current handle, else a server check. The
     * length branches come before the regex so their specific messages win. With minLength 3,
     * input "ab" takes the too-short branch and never reaches the server.
     */
    private fun manageUserInputText(s: String) {
        binding.characterCounter.text = getString(R.string.handle_character_counter, s.length.toString())
        // Cancels any check started for earlier text before the new text is judged.
        viewModel.cancelHandleAvailabilityCheck()
        // Empty input resets the status text, colours and background to neutral and disables
        // saving without showing an error.
        if (s.isEmpty()) {
            viewModel.cancelHandleAvailabilityCheck()
            binding.statusText.text = ""
            binding.statusText.setTextColor(resources.getColor(R.color.primary_text_color, null))
            binding.inputContainer.setBackgroundResource(R.drawable.handle_input_text_background)
            binding.statusIcon?.visibility = GONE
            binding.saveButton.isEnabled = false
        } else if (s.isNotEmpty() && s.length < viewModel.minLength) {
            // Local failures are logged as a ValidationError result carrying the regex validation
            // code in alert fields, bracketed by startValidateInputCLSession and
            // endValidateInputCLSession, using the same result type a server check produces.
            viewModel.startValidateInputCLSession()
            val tooShortHandleRspResult = CheckHandleAvailabilityRequest.Result(
                HandleRequestStatus.ValidationError,
                viewModel.createAlertFieldsWithErrorCodeForCL(
                    StatusCode.PUBLIC_HANDLE_REGEX_VALIDATION_ERROR.AuthFailureError().toString()
                )
            )
            showHandleError(
                tooShortHandleRspResult,
                IdentityViewModel.HandleCheckError.TOO_SHORT_COUNT
            )
            viewModel.endValidateInputCLSession(tooShortHandleRspResult)
        } else if (s.length in (viewModel.maxLength + 1)..Integer.MAX_VALUE) {
            val maxHandleRspResult = CheckHandleAvailabilityRequest.Result(
                HandleRequestStatus.ValidationError,
                viewModel.createAlertFieldsWithErrorCodeForCL(
                    StatusCode.PUBLIC_HANDLE_REGEX_VALIDATION_ERROR.AuthFailureError().toString()
                )
            )
            viewModel.startValidateInputCLSession()
            showHandleError(
                maxHandleRspResult,
                IdentityViewModel.HandleCheckError.MAX_COUNT_EXCEEDED
            )
            viewModel.endValidateInputCLSession(maxHandleRspResult)
        } else if (!viewModel.regex.matches(s)) {
            val invalidCharHandleRspResult = CheckHandleAvailabilityRequest.Result(
                HandleRequestStatus.ValidationError,
                viewModel.createAlertFieldsWithErrorCodeForCL(
                    StatusCode.PUBLIC_HANDLE_REGEX_VALIDATION_ERROR.AuthFailureError().toString()
                )
            )
            viewModel.startValidateInputCLSession()
            showHandleError(
                invalidCharHandleRspResult,
                IdentityViewModel.HandleCheckError.INVALID_CHAR
            )
            viewModel.endValidateInputCLSession(invalidCharHandleRspResult)
        } else if (userProfile?.fullHandle?.equals(s, ignoreCase = true) == true) {
            showHandleAvailable()
        } else {
            // While the server check runs, the status icon is shown and saving is disabled;
            // updateHandleAvailability settles the state when the result event arrives.
            binding.statusText.text = getString(R.string.handle_checking_text)
            binding.statusText.setTextColor(resources.getColor(R.color.primary_text_color, null))
            binding.inputContainer.setBackgroundResource(R.drawable.handle_input_text_background)
            binding.statusIcon?.visibility = VISIBLE
            binding.saveButton.isEnabled = false
            viewModel.checkHandleAvailability(s)
        }
    }

    /**
     * Error text comes from the alert's localized message when present, otherwise from a string
     * chosen by the error kind; NOT_AVAILABLE and any kind not listed fall to
     * handle_error_not_available.
     */
    private fun showHandleError(
        result: CheckHandleAvailabilityRequest.Result?,
        error: IdentityViewModel.HandleCheckError
    ) {
        val errorText = result?.alert()?.message()
            ?.localized()?.value() ?: when (error) {
            IdentityViewModel.HandleCheckError.INVALID_CHAR ->
                getString(R.string.handle_error_invalid_character)
            IdentityViewModel.HandleCheckError.MAX_COUNT_EXCEEDED ->
                getString(R.string.handle_error_dialog_message_long, viewModel.maxLength)
            IdentityViewModel.HandleCheckError.TOO_SHORT_COUNT ->
                getString(R.string.handle_error_dialog_message_short, viewModel.minLength)
            IdentityViewModel.HandleCheckError.HIDE_ERROR -> ""
            else -> getString(R.string.handle_error_not_available)
        }
        binding.statusText.text = errorText
        when (error) {
            // HIDE_ERROR keeps saving enabled and leaves the colours and background as they were,
            // so a failed check does not block a save attempt.
            IdentityViewModel.HandleCheckError.HIDE_ERROR -> binding.saveButton.isEnabled = true
            else -> {
                binding.inputContainer.setBackgroundResource(R.drawable.handle_input_error_background)
                binding.statusText.setTextColor(
                    resources.getColor(R.color.handle_input_text_border_error, null)
                )
                binding.saveButton.isEnabled = false
            }
        }
        // The status icon is hidden in every case.
        binding.statusIcon?.visibility = GONE
    }

    /**
     * Marks the input as available and enables saving.
     */
    private fun showHandleAvailable() {
        binding.statusText.text = getString(R.string.handle_available_text)
        binding.inputContainer.setBackgroundResource(R.drawable.handle_input_available_background)
        binding.statusText.setTextColor(
            resources.getColor(R.color.handle_input_text_border_available, null)
        )
        binding.statusIcon?.visibility = GONE
        binding.saveButton.isEnabled = true
    }

    /**
     * When needsRecheck is set, re-runs the full validation of the current text, which cancels any
     * pending check and may start a new one.
     */
    fun onNetworkChange() {
        if (needsRecheck) {
            manageUserInputText(binding.handleInput.text.toString())
        }
    }

    /**
     * Maps a check result to the UI: Ok shows the handle as available; network and server failures
     * use HIDE_ERROR; Unknown, moderation and unavailable results show not-available; validation
     * failures show the invalid-character error. A null result or any other status changes
     * nothing, so the input stays in its checking state with saving disabled.
     */
    private fun updateHandleAvailability(result: CheckHandleAvailabilityRequest.Result?) {

        when (result?.status()) {
            HandleRequestStatus.Ok -> {
                showHandleAvailable()
            }
            else -> {
                when (result?.status()) {
                    HandleRequestStatus.Ok -> {
                        showHandleAvailable()
                    }
                    HandleRequestStatus.NetworkError, HandleRequestStatus.ServerInternalError,
                    HandleRequestStatus.ServerUnavailableError -> {
                        showHandleError(result, IdentityViewModel.HandleCheckError.HIDE_ERROR)
                    }
                    HandleRequestStatus.Unknown -> {
                        showHandleError(result, IdentityViewModel.HandleCheckError.NOT_AVAILABLE)
                    }
                    HandleRequestStatus.ModerationError,
                    HandleRequestStatus.UnavailableError -> {
                        showHandleError(result, IdentityViewModel.HandleCheckError.NOT_AVAILABLE)
                    }
                    HandleRequestStatus.ValidationError -> {
                        showHandleError(result, IdentityViewModel.HandleCheckError.INVALID_CHAR)
                    }
                    else -> {}
                }
            }
        }
    }

    private fun populateProfileFields(profile: UserProfile?) {
        // Stored even when null, which makes later checks and the description treat the user as
        // having no handle.
        userProfile = profile
        if (profile != null) {
            binding.profileCard.profileName.text = profile.profileName
            binding.profileCard.handleHint.text = getString(R.string.game_handle_hint)
            binding.profileCard.hintLabel.visibility = VISIBLE
            // On the first emission no watcher is attached yet, so prefilling does not trigger
            // validation; on a later emission the previous watcher is still attached at this point
            // and validates the new text.
            if (shouldPrefillHandle) {
                binding.handleInput.setText(profile.fullHandle)
            }

            // Glide ties the avatar load to the activity's lifecycle.
            activity?.let {
                Glide.with(it)
                    .load(profile.avatarUrl)
                    .into(binding.profileCard.avatar)
            }

            // An empty or missing handle selects creation wording for the button and title,
            // otherwise management wording.
            if (profile.fullHandle.isNullOrEmpty()) {
                binding.saveButton.text = getText(R.string.handle_creation_button_text)
            } else {
                binding.saveButton.text = getText(R.string.manage_handle_save_button)
            }

            if (profile.fullHandle.isNullOrEmpty()) {
                binding.toolbar.title = getText(R.string.create_game_handle_title)
            } else {
                binding.toolbar.title = getText(R.string.manage_game_handle_title)
            }
        }

        // Uses the stored profile, so a null profile picks the creation text with an empty name.
        val descriptionRes = if (userProfile?.fullHandle.isNullOrEmpty()) {
            R.string.handle_creation_description_text
        } else {
            R.string.handle_management_description_text
        }

        val name = userProfile?.profileName ?: ""
        // FROM_HTML_MODE_LEGACY renders any markup in the string resource after the name is
        // formatted in.
        val descriptionText = Html.fromHtml(getString(descriptionRes, name), FROM_HTML_MODE_LEGACY)
        binding.descriptionText.text = descriptionText

        // The description opens the interstitial only for users without a handle.
        if (userProfile?.fullHandle.isNullOrEmpty()) {
            binding.descriptionText.setOnClickListener { showInterstitial(it) }
        }

        // Re-validates the handle whenever the user edits the input; the watcher of an earlier
        // emission is replaced
        binding.handleInput.removeTextChangedListener(handleWatcher)
        handleWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Fires after each change, including programmatic setText, and runs the whole
            // validation on the new text.
            override fun afterTextChanged(s: Editable?) {
                manageUserInputText(s.toString())
            }
        }
        binding.handleInput.addTextChangedListener(handleWatcher)
        // Replaces any earlier focus listener, since a view holds only one.
        binding.handleInput.setOnFocusChangeListener { v, hasFocus -> onHandleFocusChanged(v, hasFocus) }
    }

    /**
     * Dismissing either dialog takes no further action, and the screen stays as it is.
     */
    private fun onErrorDialogDismissed() {
    }

    private fun onServiceDialogDismissed() {
    }
}
