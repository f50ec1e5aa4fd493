/*
 * After each edit, hides the password error and restores the normal field background, but only
 * once the text reaches the fragment's minimum length; shorter text leaves any error shown.
 */
package com.netflix.mediaclient.ui.auth.login

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import com.netflix.nfgsdk.R

/**
 * Clears the inline password error once the password is long enough to be sent.
 */
class PasswordTextWatcher(private val fragment: LoginDialogFragment) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // A null Editable counts as length zero, so it never clears the error.
        if ((s?.length ?: 0) < LoginDialogFragment.MIN_PASSWORD_CHARS) return
        // Nothing changes while the fragment has no view.
        fragment.view?.let {
            it.findViewById<TextView>(R.id.login_password_error)?.visibility = View.GONE
            it.findViewById<View>(R.id.login_password_container)?.setBackgroundResource(R.drawable.login_input_background)
        }
    }
}
