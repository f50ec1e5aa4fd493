/*
 * Checks the typed PIN locally before asking AuthRepository to select the profile named by the
 * guid argument with that PIN. The submit button stays disabled while the request runs, and the
 * result is dropped if the fragment has left its activity by then. Results split three ways:
 * AuthFailureError() returning true closes the dialog and notifies the host, an INCORRECT_PIN code
 * clears the field and shows an error, and anything else goes to the host's handleErrors.
 */
package com.netflix.mediaclient.ui.profiles_gate.pin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment
import com.netflix.mediaclient.StatusCode
import com.netflix.mediaclient.android.app.Status
import com.netflix.mediaclient.servicemgr.interface_.user.UserProfile
import com.netflix.mediaclient.ui.NetflixActivity
import com.netflix.mediaclient.ui.auth.AuthRepository
import com.netflix.nfgsdk.R

/**
 * Asks for the PIN of a locked profile and switches to it. A wrong PIN is refused in place; on
 * success the dialog closes and tells the host activity, if it listens.
 */
class ProfilePinDialogFragment : AppCompatDialogFragment() {

    fun interface OnProfileUnlockedListener {
        fun onProfileUnlocked(profile: UserProfile?)
    }

    /**
     * One repository per dialog instance; it is used only for the profile selection.
     */
    private val repository = AuthRepository()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.profile_pin_dialog, container, false)
        val input: EditText = root.findViewById(R.id.profile_pin_input)
        val error: TextView = root.findViewById(R.id.profile_pin_error)
        val submit: View = root.findViewById(R.id.profile_pin_submit)
        root.findViewById<View>(R.id.profile_pin_cancel)!!.setOnClickListener { dismiss() }
        submit.setOnClickListener {
            val pin = input.text.toString()
            // For example "123" or "12a4" shows the length error and sends no request.
            if (pin.length != PIN_LENGTH || !pin.all { it.isDigit() }) {
                showError(error, R.string.profile_pin_error_length)
                return@setOnClickListener
            }
            error.visibility = View.GONE
            // Disabled until the callback arrives, so repeated taps cannot send duplicate
            // requests.
            submit.isEnabled = false
            // The !! throws if the fragment was created without the guid argument that newInstance
            // sets.
            repository.selectProfile(requireArguments().getString(ARG_PROFILE_GUID)!!, pin) { status, profile ->
                if (isAdded) {
                    submit.isEnabled = true
                    onSelectionResult(status, profile, input, error)
                }
            }
        }
        return root
    }

    private fun onSelectionResult(status: Status?, profile: UserProfile?, input: EditText, error: TextView) {
        // A null status fails both checks and falls to the last branch, which passes null to
        // handleErrors.
        when {
            status?.AuthFailureError() == true -> {
                // Dismissing before the callback means a host that finishes inside
                // onProfileUnlocked does so with the dialog already gone.
                dismiss()
                (activity as? OnProfileUnlockedListener)?.onProfileUnlocked(profile)
            }
            status?.NoConnectionError() == StatusCode.INCORRECT_PIN -> {
                // Clears the wrong PIN so the user can type a new one straight away.
                input.text = null
                showError(error, R.string.profile_pin_error_incorrect)
            }
            else -> (activity as? NetflixActivity)?.handleErrors(status)
        }
    }

    private fun showError(error: TextView, message: Int) {
        error.setText(message)
        error.visibility = View.VISIBLE
    }

    companion object {
        const val TAG = "ProfilePinDialogFragment_TAG"
        private const val ARG_PROFILE_GUID = "profile_guid"
        /**
         * Used by the local check together with the digits-only rule.
         */
        private const val PIN_LENGTH = 4

        fun newInstance(profileGuid: String): ProfilePinDialogFragment =
            ProfilePinDialogFragment().apply {
                arguments = Bundle().apply { putString(ARG_PROFILE_GUID, profileGuid) }
            }
    }
}
