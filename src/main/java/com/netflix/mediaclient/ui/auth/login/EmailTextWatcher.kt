package com.netflix.mediaclient.ui.auth.login

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import com.netflix.nfgsdk.R

/**
 * Switches the login form between phone and email sign-in as the user types, and clears the
 * inline email error once the text changes.
 */
class EmailTextWatcher(private val fragment: LoginDialogFragment) : TextWatcher {
    /** Switching happens only when the kind of input changes, so a chosen country is kept. */
    private var phoneInput = false

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val isPhone = fragment.isValidPhoneInput(s?.toString() ?: "")
        if (isPhone != phoneInput) {
            phoneInput = isPhone
            if (isPhone) fragment.switchToPhoneNumberUI() else fragment.switchToEmailUI()
        }
        fragment.view?.let {
            it.findViewById<TextView>(R.id.login_email_error)?.visibility = View.GONE
            it.findViewById<View>(R.id.login_email_container)?.setBackgroundResource(R.drawable.login_input_background)
        }
    }
}
