/*
 * Each view of the inflated layout is looked up once, at construction, mostly through requireView.
 * A layout missing one of those ids therefore fails at once with an IllegalStateException naming
 * the id, rather than with a null later. The constructor is private, so instances come only from
 * inflate. The profile card is a nested holder searched from the included card's root view.
 */
package com.netflix.nfgsdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.netflix.nfgsdk.R

/**
 * Views of the game handle screen, res/layout/identity_fragment.xml, with the included profile card.
 */
class IdentityFragmentBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.requireView(R.id.toolbar)
    val descriptionText: TextView = root.requireView(R.id.description_text)
    /**
     * ProfileCard searches only below the card's root, so its four ids must sit inside the
     * included card layout and not elsewhere on the screen.
     */
    val profileCard = ProfileCard(root.requireView(R.id.profile_card))
    val handleContainer: View = root.requireView(R.id.handle_container)
    val inputContainer: View = root.requireView(R.id.input_container)
    val handleInput: EditText = root.requireView(R.id.handle_input)
    /**
     * This is the only view read without requireView: it is null when the layout has no
     * status_icon, and callers must check for that.
     */
    val statusIcon: View? = root.findViewById(R.id.status_icon)
    val characterCounter: TextView = root.requireView(R.id.character_counter)
    val statusText: TextView = root.requireView(R.id.status_text)
    val saveButton: Button = root.requireView(R.id.save_button)
    val progressBar: ProgressBar = root.requireView(R.id.progress_bar)

    /** Views of res/layout/identity_profile_card.xml. */
    class ProfileCard(val root: View) {
        val avatar: ImageView = root.requireView(R.id.avatar)
        val profileName: TextView = root.requireView(R.id.profile_name)
        val hintLabel: View = root.requireView(R.id.hint_label)
        val handleHint: TextView = root.requireView(R.id.handle_hint)
    }

    companion object {
        /** Inflates without attaching: the fragment returns [root] from onCreateView. */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, container: ViewGroup?): IdentityFragmentBinding =
            IdentityFragmentBinding(inflater.inflate(R.layout.identity_fragment, container, false))
    }
}
