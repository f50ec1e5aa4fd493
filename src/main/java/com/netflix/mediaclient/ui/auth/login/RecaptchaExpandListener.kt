package com.netflix.mediaclient.ui.auth.login

import android.content.Context
import android.view.inputmethod.InputMethodManager

/**
 * When the reCAPTCHA disclaimer expands, closes the keyboard so the whole text can be read.
 */
class RecaptchaExpandListener(private val fragment: LoginDialogFragment) : RecaptchaDisclaimer.OnExpandListener {

    override fun onExpand() {
        val view = fragment.view ?: return
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
