/*
 * Inflates the welcome layout inside a dialog whose window background is cleared, so only the
 * layout's own drawing shows. The view model is looked up on each click rather than held in a
 * field, and from the activity scope, so the call reaches the instance that the host activity
 * observes.
 */
package com.netflix.mediaclient.ui.auth.welcome

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.lifecycle.ViewModelProvider
import com.netflix.mediaclient.ui.auth.SdkAuthViewModel
import com.netflix.mediaclient.ui.auth.SdkAuthViewModelFactory
import com.netflix.nfgsdk.R

/**
 * First screen of sign-in. Its button moves the shared [SdkAuthViewModel] on to the login dialog.
 */
class WelcomeDialogFragment : AppCompatDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The ?. chain skips this when the fragment runs without a dialog window.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val root = inflater.inflate(R.layout.welcome_dialog, container, false)
        root.findViewById<View>(R.id.welcome_cta)!!.setOnClickListener {
            ViewModelProvider(requireActivity(), SdkAuthViewModelFactory())
                .get(SdkAuthViewModel::class.java)
                .handleWelcomeCta()
        }
        return root
    }

    companion object {
        const val TAG = "WelcomeDialogFragment_TAG"
    }
}
