/*
 * Holds the two views of the games menu layout, found with requireView at construction. inflate
 * passes no parent, so the root's layout_ attributes are not applied as layout params.
 */
package com.netflix.nfgsdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.netflix.nfgsdk.R

/**
 * Views of res/layout/nfgsm_games_menu.xml.
 */
class NfgsmGamesMenuBinding private constructor(val root: View) {
    val profileIconImageView: ImageView = root.requireView(R.id.profile_icon_image_view)
    val messageHeader: TextView = root.requireView(R.id.message_header)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): NfgsmGamesMenuBinding =
            NfgsmGamesMenuBinding(inflater.inflate(R.layout.nfgsm_games_menu, null, false))
    }
}
