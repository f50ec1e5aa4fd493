/*
 * Holds the menu screen's views, each found once with requireView, so a missing id throws at
 * construction; the info section is searched from its own included root. inflate always inflates
 * detached and then adds the root to the parent itself when asked.
 */
package com.netflix.nfgsdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.netflix.mediaclient.ui.menu.ProfileSelectorView
import com.netflix.mediaclient.ui.widget.NetflixTextButton
import com.netflix.nfgsdk.R

/**
 * Views of res/layout/menu_fragment.xml, with the included info section.
 */
class MenuFragmentBinding private constructor(val root: View) {
    val contentContainer: View = root.requireView(R.id.content_container)
    val appIcon: ImageView = root.requireView(R.id.app_icon)
    val profileSelector: ProfileSelectorView = root.requireView(R.id.profile_selector)
    val handleButton: Button = root.requireView(R.id.handle_button)
    val communityGuidelinesLink: View = root.requireView(R.id.community_guidelines_link)
    val helpLink: View = root.requireView(R.id.help_link)
    val copyEsn: View = root.requireView(R.id.copy_esn)
    val signOutSetting: NetflixTextButton = root.requireView(R.id.sign_out_setting)
    val infoSection = InfoSection(root.requireView(R.id.info_section))

    /** Views of res/layout/menu_info_section.xml. */
    class InfoSection(val root: View) {
        val sdkVersionText: TextView = root.requireView(R.id.sdk_version_text)
        val gameAppVersionText: TextView = root.requireView(R.id.game_app_version_text)
        val esnText: TextView = root.requireView(R.id.esn_text)
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): MenuFragmentBinding {
            // Inflating detached and then calling addView keeps the returned root the menu layout
            // itself. Inflating with attachToRoot true would return the parent instead.
            val root = inflater.inflate(R.layout.menu_fragment, parent, false)
            if (attachToParent) {
                // With a null parent, attachToParent true has no effect and the root stays
                // detached.
                parent?.addView(root)
            }
            return MenuFragmentBinding(root)
        }
    }
}
