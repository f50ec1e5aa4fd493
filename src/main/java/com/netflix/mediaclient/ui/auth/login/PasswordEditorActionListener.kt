package com.netflix.mediaclient.ui.auth.login

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView

/**
 * Signs in when the keyboard's done/go key or Enter is pressed in the password field.
 */
class PasswordEditorActionListener(private val fragment: LoginDialogFragment) : TextView.OnEditorActionListener {

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        val enterDown = event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || enterDown) {
            fragment.attemptLogin()
            return true
        }
        return false
    }
}
