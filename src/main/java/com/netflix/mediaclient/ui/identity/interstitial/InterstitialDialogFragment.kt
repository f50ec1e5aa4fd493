package com.netflix.mediaclient.ui.identity.interstitial

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.netflix.nfgsdk.R

/**
 * Explains what a game handle is. Opened from the handle screen's description in creation mode.
 */
class InterstitialDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext(), R.style.CustomAlertDialogStyle)
            .setTitle(R.string.handle_interstitial_title)
            .setMessage(R.string.handle_interstitial_message)
            .setPositiveButton(android.R.string.ok, null)
            .create()

    companion object {
        const val TAG = "InterstitialDialogFragment"
    }
}
