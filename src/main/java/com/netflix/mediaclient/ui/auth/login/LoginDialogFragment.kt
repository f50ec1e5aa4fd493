/*
 * Shows a sign-in dialog that takes an email or phone number and a password, checks them locally,
 * and passes them with a reCAPTCHA result to the activity-scoped SdkAuthViewModel to log in.
 * onCreateView inflates the binding and subscribes to the view model's event and country streams.
 * onViewCreated then caches the child views and wires every listener, so the later methods work on
 * those cached fields. Error events coming back from the view model become inline field errors
 * plus a logged sign-in failure. Country changes update the region, dialing code and flag that the
 * next login request carries.
 */
package com.netflix.mediaclient.ui.auth.login

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.netflix.cl.Logger
import com.netflix.cl.model.ErrorDetails
import com.netflix.cl.model.event.discrete.game.mobile.SignedInFailedWithErrors
import com.netflix.cl.model.game.mobile.AuthType
import com.netflix.mediaclient.Log
import com.netflix.mediaclient.StatusCode
import com.netflix.mediaclient.android.app.SdkStatuses
import com.netflix.mediaclient.service.user.AvatarSize
import com.netflix.mediaclient.service.user.LoginParams
import com.netflix.mediaclient.ui.auth.RecaptchaManager
import com.netflix.mediaclient.ui.auth.SdkAuthViewModel
import com.netflix.mediaclient.ui.auth.SdkAuthViewModelFactory
import com.netflix.mediaclient.ui.auth.login.phone.CountryFlagPicker
import com.netflix.mediaclient.ui.auth.login.phone.CountrySelectorTakeoverDialogFragment
import com.netflix.mediaclient.ui.auth.login.phone.PhoneCode
import com.netflix.mediaclient.ui.widget.NetflixTextButton
import com.netflix.mediaclient.util.StringUtils
import com.netflix.nfgsdk.R
import com.netflix.nfgsdk.databinding.LoginDialogBinding

/**
 * Dialog fragment whose view fields are filled in onViewCreated and read by the click, focus and
 * error handlers below.
 */
class LoginDialogFragment : AppCompatDialogFragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; the binding!! reads in onViewCreated
     * depend on onCreateView having run first.
     */
    private var binding: LoginDialogBinding?  = null

    private var viewModel: SdkAuthViewModel? = null
        set(value) {
            field = value
        }

    private var recaptchaManager: RecaptchaManager? = null
        set(value) {
            field = value
        }
    private var emailInput: EditText? = null
        set(value) {
            field = value
        }
    private var passwordInput: EditText? = null
        set(value) {
            field = value
        }
    private var loginButton: NetflixTextButton? = null
        set(value) {
            field = value
        }
    private var alternateLoginButton: NetflixTextButton? = null
        set(value) {
            field = value
        }
    private var emailContainer: View? = null
        set(value) {
            field = value
        }
    private var passwordContainer: View? = null
        set(value) {
            field = value
        }
    private var helpButton: NetflixTextButton? = null
        set(value) {
            field = value
        }
    private var passwordToggle: NetflixTextButton? = null
        set(value) {
            field = value
        }
    private var passwordError: TextView? = null
        set(value) {
            field = value
        }
    private var emailError: TextView? = null
        set(value) {
            field = value
        }
    private var statusText: TextView? = null
        set(value) {
            field = value
        }
    private var submitView: View? = null
        set(value) {
            field = value
        }
    private var progressBar: ProgressBar? = null
        set(value) {
            field = value
        }
    private var rootLayout: View? = null
        set(value) {
            field = value
        }
    private var countryFlagPicker: CountryFlagPicker? = null
        set(value) {
            field = value
        }

    private var recaptchaDisclaimer: RecaptchaDisclaimer? = null
        set(value) {
            field = value
        }

    /**
     * Set true in onPause and false in onResume; in this class it is read only for the pause log
     * message.
     */
    private var isPaused: Boolean = false
    /**
     * Starts false, matching the masked input; each togglePasswordVisibility call flips it
     * together with the transformation and the button label.
     */
    private var passwordShown: Boolean = false
    /**
     * Formatted dialing code worked out by updateRegion, or null when no country matches the
     * region; it is sent as part of LoginParams.
     */
    private var countryCode: String? = null
    /**
     * Region id last given to updateRegion; it stays set after switching back to the email UI and
     * is still sent with the next login.
     */
    private var selectedRegion: String? = null
    /**
     * Text of the email field at the most recent attemptLogin call.
     */
    private var lastEmail: String? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = LoginDialogBinding.inflate(inflater, container)

        // A transparent window background lets the layout's own background show instead of the
        // default dialog frame.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        activity?.let {
            // The view model is scoped to the hosting activity, so other fragments of that
            // activity get the same instance. Without an activity it stays null, and login calls
            // through it do nothing.
            viewModel = ViewModelProvider(it, SdkAuthViewModelFactory()).get(SdkAuthViewModel::class.java)
            // The observers are tied to the view's lifecycle, and ShowError is the only event
            // handled here.
            viewModel?.navigateTo?.observe(viewLifecycleOwner, Observer {
                handleAuthEvent(it)
            })
            // Each emitted country preference routes its id through updateRegion, which keeps the
            // dialing code and the flag in step with the selection.
            viewModel?.currentCountryCode?.observe(viewLifecycleOwner, Observer { pref ->
                pref?.let { this.updateRegion(it.id) }
            })
        }

        return binding!!.getRoot()
    }

    private fun handleAuthEvent(event: SdkAuthViewModel.Event) {
        when (event) {
            is SdkAuthViewModel.Event.ShowError -> {
                // A null status is treated as SdkStatuses.UNKNOWN. Only the three statuses
                // below get an inline field error, but every ShowError is logged as a failed
                // password sign-in.
                val error = event.status ?: SdkStatuses.UNKNOWN
                // Example: INCORRECT_PHONE_NUMBER maps to NGP_LOGIN_INCORRECT_PHONE_NUMBER, which
                // showError renders as the phone-not-found message under the email field. Any
                // other status gets no inline error.
                when (error) {
                    SdkStatuses.UNRECOGNIZED_EMAIL -> showError(StatusCode.ERROR_UNRECOGNIZED_EMAIL)
                    SdkStatuses.INCORRECT_PASSWORD -> showError(StatusCode.ERROR_INCORRECT_PASSWORD)
                    SdkStatuses.INCORRECT_PHONE_NUMBER -> showError(StatusCode.NGP_LOGIN_INCORRECT_PHONE_NUMBER)
                }

                Logger.logEvent(
                    SignedInFailedWithErrors(
                        ErrorDetails(
                            error.NoConnectionError().AuthFailureError().toString(),
                            error.NoConnectionError().name, true, null, null
                        ),
                        AuthType.password
                    )
                )
            }

            else -> {}
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        emailInput = binding!!.loginForm.emailInput
        passwordInput = binding!!.loginForm.passwordInput
        emailContainer = binding!!.loginForm.emailContainer
        passwordContainer = binding!!.loginForm.passwordContainer

        // The form root gets a minimum width from resources so the dialog does not shrink to its
        // content.
        rootLayout = binding!!.loginForm.getRoot().apply {
            minWidth = resources.getDimensionPixelOffset(R.dimen.login_dialog_width)
        }

        loginButton = binding!!.loginForm.loginButton
        helpButton = binding!!.loginForm.helpButton
        submitView = binding!!.submitView
        // The spinner is looked up by id from the binding root rather than through a typed binding
        // property.
        progressBar = binding!!.getRoot().findViewById<ProgressBar>(R.id.loading_view)
        statusText = binding!!.statusText
        passwordToggle = binding!!.loginForm.passwordToggle
        passwordError = binding!!.loginForm.passwordError
        emailError = binding!!.loginForm.emailError
        recaptchaDisclaimer = binding!!.loginForm.recaptchaDisclaimer
        alternateLoginButton = binding!!.loginForm.alternateLoginButton
        countryFlagPicker = binding!!.loginForm.countryFlagPicker

        countryFlagPicker?.setOnClickListener { showCountrySelector() }

        // Focus is requested before the listener is attached, so the container's selected state is
        // set once by hand to match.
        emailInput?.requestFocus()
        emailContainer?.setSelected(emailInput?.hasFocus() ?: false)
        emailInput?.setOnFocusChangeListener { _, hasFocus -> onEmailFocusChanged(hasFocus) }
        passwordContainer?.setSelected(passwordInput?.hasFocus() ?: false)
        // The password handler ignores the listener's flag and reads hasFocus from the field
        // itself.
        passwordInput?.setOnFocusChangeListener { _, _ -> onPasswordFocusChanged() }

        // The watchers and the editor-action listener receive this fragment, and the internal
        // methods below are visible to them within the module.
        emailInput?.addTextChangedListener(EmailTextWatcher(this))
        passwordInput?.setOnEditorActionListener(PasswordEditorActionListener(this))
        passwordInput?.addTextChangedListener(PasswordTextWatcher(this))
        passwordToggle?.setOnClickListener { togglePasswordVisibility() }
        binding!!.loginForm.loginButton.setOnClickListener { onLoginClick() }
        binding!!.loginForm.helpButton.setOnClickListener { openLoginHelp() }
        binding!!.loginForm.generalHelpLink.setOnClickListener { openHelp() }

        // With no activity the manager stays null. The disclaimer is then hidden, and
        // attemptLogin's getRecaptcha call is skipped, so no login request goes out.
        recaptchaManager = activity?.let { RecaptchaManager(it) }
        recaptchaDisclaimer?.let {
            // The disclaimer is shown only when canDoRecaptcha returns true; a null manager counts
            // as false.
            it.visibility = if (recaptchaManager?.canDoRecaptcha() == true) View.VISIBLE else View.GONE
            it.setOnExpandListener(RecaptchaExpandListener(this))
        }
        // The alternate button reveals the email, password, login and help views and hides itself.
        alternateLoginButton?.setOnClickListener { showLoginForm() }
    }

    private fun onEmailFocusChanged(hasFocus: Boolean) {
        emailContainer?.setSelected(hasFocus)
    }

    private fun onPasswordFocusChanged() {
        passwordContainer?.setSelected(passwordInput?.hasFocus() ?: false)
    }

    /**
     * A null transformation shows the password as plain text, and PasswordTransformationMethod
     * masks it again. After each switch the cursor goes to the end, e.g. position 8 for an
     * 8-character password.
     */
    private fun togglePasswordVisibility() {
        if (!passwordShown) {
            passwordInput?.setTransformationMethod(null)
            passwordInput?.text?.let { passwordInput?.setSelection(it.length) }
            passwordToggle?.setText(getString(R.string.login_password_hide_label))
            passwordShown = true
        } else {
            passwordInput?.setTransformationMethod(PasswordTransformationMethod())
            passwordInput?.text?.let { passwordInput?.setSelection(it.length) }
            passwordToggle?.setText(getString(R.string.login_password_show_label))
            passwordShown = false
        }
    }

    /**
     * A password shorter than MIN_PASSWORD_CHARS gets its error shown and focus, but execution
     * does not return. attemptLogin runs its own checks and cancels the request.
     */
    private fun onLoginClick() {
        val pass = passwordInput?.text.toString()

        if (pass.length < MIN_PASSWORD_CHARS) {
            passwordError?.setVisibility(View.VISIBLE)
            passwordContainer?.setBackgroundResource(R.drawable.login_input_error_background)
            passwordInput?.requestFocus()
        }

        attemptLogin()
    }

    private fun openLoginHelp() {
        // The intent is started only if some activity resolves it, which avoids
        // ActivityNotFoundException on devices without a browser.
        val intent = Intent(Intent.ACTION_VIEW, LOGIN_HELP_URL)
        activity?.let {
            if (intent.resolveActivity(it.packageManager) != null) {
                startActivity(intent)
            }
        }
    }

    private fun openHelp() {
        // Same resolve check as openLoginHelp, for the general help page.
        val intent = Intent(Intent.ACTION_VIEW, HELP_URL)
        activity?.let {
            if (intent.resolveActivity(it.packageManager) != null) {
                startActivity(intent)
            }
        }
    }

    private fun showLoginForm() {
        emailContainer?.setVisibility(View.VISIBLE)
        passwordContainer?.setVisibility(View.VISIBLE)
        loginButton?.setVisibility(View.VISIBLE)
        helpButton?.setVisibility(View.VISIBLE)
        alternateLoginButton?.setVisibility(View.GONE)
        // The disclaimer sets up its learn-more link once the form is visible.
        recaptchaDisclaimer?.setupClickableLearnMore()
    }

    /**
     * Checks the password first and the email second, so when both fail the email field ends up
     * with focus. Example: empty email and password "ab" set both messages and focus the email
     * field. The password branch sets only the message text; onLoginClick makes it visible.
     */
    internal fun attemptLogin() {
        // Reset errors.
        emailInput?.setError(null)
        passwordInput?.setError(null)

        // Store values at the time of the login attempt.
        val email = emailInput?.text.toString()
        lastEmail = email

        val password = passwordInput?.text.toString()
        var cancel = false
        var focusView: View? = null

        // Check for a valid password
        if (StringUtils.isEmpty(password) || password.length < MIN_PASSWORD_CHARS) {
            passwordError?.setText(getString(R.string.label_password_inline_error))
            focusView = passwordInput
            cancel = true
        }

        // Check for a valid email address.
        if (StringUtils.isEmpty(email)) {
            emailError?.setText(getString(R.string.invalid_email))
            emailError?.setVisibility(View.VISIBLE)
            focusView = emailInput
            cancel = true
        }

        if (cancel) {
            Log.ParseError(TAG, "There was an error - skipping login and showing error msg")
            focusView?.requestFocus()
            return
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            val languages = context?.resources?.getStringArray(R.array.nf_game_supported_languages)?.toList() ?: listOf()
            statusText?.setText(R.string.login_progress_signing_in)
            passwordInput?.let {
                // Hides the soft keyboard so it does not cover the progress view.
                val imm = it.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(it.windowToken, 0)
            }
            // Hides the form before the asynchronous reCAPTCHA step; only reset or a new view
            // brings it back.
            showProgress(true)
            Log.ParseError(TAG, "can we do recaptcha:${recaptchaManager?.canDoRecaptcha()}")
            // The callback receives the reCAPTCHA result, whose response time, token and error are
            // copied into LoginParams next to the entered fields and the current country values.
            recaptchaManager?.getRecaptcha {
                viewModel?.login(
                    LoginParams(
                        email,
                        password,
                        countryCode,
                        selectedRegion,
                        false,
                        it.responseTime,
                        it.token,
                        it.error,
                        AvatarSize.SIZE_320,
                        languages
                    )
                )
            }
        }
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    private fun showProgress(show: Boolean) {
        // true shows the submit view and the spinner and hides the form; false does the opposite.
        submitView?.setVisibility(if (show) View.VISIBLE else View.GONE)
        progressBar?.setVisibility(if (show) View.VISIBLE else View.GONE)
        rootLayout?.setVisibility(if (show) View.GONE else View.VISIBLE)
    }

    private fun showError(status: StatusCode?) {
        // Several status codes share each message: the email-not-found, phone-not-found and
        // incorrect-password groups. Each group marks its field's container with the error
        // background and focuses that field.
        when (status) {
            StatusCode.ERROR_UNRECOGNIZED_EMAIL,
            StatusCode.ERROR_UNRECOGNIZED_CONSUMPTION,
            StatusCode.ERROR_UNRECOGNIZED_REDIRECT -> {
                emailError?.setVisibility(View.VISIBLE)
                emailContainer?.setBackgroundResource(R.drawable.login_input_error_background)
                emailError?.setText(R.string.error_account_not_found_email_inline)
                emailInput?.requestFocus()
            }

            StatusCode.ERROR_UNRECOGNIZED_PHONE,
            StatusCode.NGP_LOGIN_INCORRECT_PHONE_NUMBER -> {
                emailError?.setVisibility(View.VISIBLE)
                emailContainer?.setBackgroundResource(R.drawable.login_input_error_background)
                emailError?.setText(R.string.error_account_not_found_phone_inline)
                emailInput?.requestFocus()
            }

            StatusCode.ERROR_INCORRECT_PASSWORD,
            StatusCode.ERROR_ACCOUNT_PASSWORD_NOT_SET -> {
                passwordError?.setVisibility(View.VISIBLE)
                passwordContainer?.setBackgroundResource(R.drawable.login_input_error_background)
                passwordError?.setText(R.string.error_incorrect_password_inline)
                passwordInput?.requestFocus()
            }

            else -> {
                // Statuses outside the groups above are only logged and change nothing on screen.
                Log.NetworkError(TAG, "Unhanlded Status code: " + status?.name)
            }
        }
    }

    override fun onPause() {
        super.onPause()

        isPaused = true
        Log.NetworkError(TAG, "Login is paused" + isPaused)
    }

    override fun onResume() {
        super.onResume()

        isPaused = false
        emailInput?.requestFocus()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Only the binding is released here; the cached view fields keep their references until
        // they are reassigned in onViewCreated.
        binding = null
    }

    /**
     * The way back from the progress state: it restores the form and hides the spinner.
     */
    fun reset() {
        showProgress(false)
    }

    companion object {
        /**
         * Used by both password checks: "abc" (3) is rejected and "abcd" (4) passes.
         */
        const val MIN_PASSWORD_CHARS = 4

        val TAG = "LoginFragment_TAG"

        /**
         * Help pages opened by openHelp and openLoginHelp.
         */
        private val HELP_URL = Uri.parse("http://www.netflix.com/help?netflixsource=android")
        val LOGIN_HELP_URL = Uri.parse("http://www.netflix.com/loginhelp?netflixsource=android")
    }

    internal fun updateRegion(region: String) {
        // The region is stored before the lookup, so it is kept even when no country matches.
        this.selectedRegion = region
        // phoneCode is null when no entry matches the region, ignoring case, or when the
        // countries value is still null.
        val phoneCode = viewModel?.countries?.value?.firstOrNull { region.equals(it.isoCode, ignoreCase = true) }
        // countryCode becomes null whenever phoneCode or its isoCode is null; missing name or
        // phone code fall back to empty strings before formatting.
        countryCode = phoneCode?.isoCode?.let {
            PhoneCode(
                it,
                phoneCode.name ?: "",
                phoneCode.phoneCode?.code ?: ""
            ).formattedCountryCode
        }
        // The flag follows the region even when no matching country was found.
        countryFlagPicker?.updateFlag(region)
    }

    private fun showCountrySelector() {
        activity?.let { act ->
            if (act.supportFragmentManager.findFragmentByTag("CountrySelectorTakeoverDialogFragment") == null) {
                // Prefers the view model's current country and falls back to the region of the app
                // locale.
                val currentRegion = viewModel?.currentCountryCode?.value?.id ?: viewModel?.getCurrentAppLocale(act)?.region()
                val dialog = CountrySelectorTakeoverDialogFragment.newInstance(currentRegion)
                dialog.show(act.supportFragmentManager, "CountrySelectorTakeoverDialogFragment")
            }
        }
    }

    // Input made only of digits and phone punctuation counts as a phone number.
    internal fun isValidPhoneInput(input: String): Boolean {
        // The input must match only digits, '+', parentheses, '.', '-' and spaces, and be longer
        // than one character. "+44 20" passes, "5" fails on length and "a1" fails the pattern.
        return Regex("^[\\d+().\\- ]+$").matches(input) && input.length > 1
    }

    internal fun switchToPhoneNumberUI() {
        // Seeds the region from the app locale before showing the flag picker, so a dialing code
        // is ready for phone input.
        context?.let { ctx ->
            viewModel?.getCurrentAppLocale(ctx)?.region()?.let { region ->
                updateRegion(region)
            }
        }
        countryFlagPicker?.setVisibility(View.VISIBLE)
    }

    internal fun switchToEmailUI() {
        // Only the picker is hidden; countryCode and selectedRegion keep their last values.
        countryFlagPicker?.setVisibility(View.GONE)
    }
}
