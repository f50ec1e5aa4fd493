/*
 * Each setProfiles call rebuilds one vertical avatar-and-name item per profile and then marks the
 * current profile. Selection is held only in each item's selected state and alpha, matched against
 * its guid tag. A tap updates the highlight first and then calls the listener, so the new
 * highlight is already set when the listener runs.
 */
package com.netflix.mediaclient.ui.menu

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.netflix.mediaclient.b.applyOutline
import com.netflix.mediaclient.service.ContextUtils
import com.netflix.mediaclient.servicemgr.interface_.user.UserProfile
import com.netflix.nfgsdk.R

/**
 * A row of profile avatars with names. The selected profile is shown at full opacity; a tap selects
 * the profile and tells the listener. Each item's tag is its profile guid.
 */
class ProfileSelectorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    interface OnProfileSelectedListener {
        fun onProfileSelected(profileInfo: UserProfile, avatarView: View)
    }

    /**
     * Holds at most one listener; each call to setProfileSelectedListener replaces the previous
     * one.
     */
    private var listener: OnProfileSelectedListener? = null

    init {
        orientation = HORIZONTAL
    }

    fun setProfileSelectedListener(listener: OnProfileSelectedListener) {
        this.listener = listener
    }

    fun setProfiles(profiles: List<UserProfile>, currentProfile: UserProfile) {
        removeAllViews()
        profiles.forEach { addView(createItem(it)) }
        updateUIForSelectedProfile(currentProfile.profileGuid)
    }

    fun updateUIForSelectedProfile(profileGuid: String) {
        for (i in 0 until childCount) {
            val item = getChildAt(i)
            // A guid that matches no item leaves every item unselected at UNSELECTED_ALPHA.
            item.isSelected = item.tag == profileGuid
            item.alpha = if (item.isSelected) 1f else UNSELECTED_ALPHA
        }
    }

    private fun createItem(profile: UserProfile): View {
        val size = resources.getDimensionPixelSize(R.dimen.menu_avatar_size)
        val avatar = ImageView(context).apply {
            layoutParams = LayoutParams(size, size)
            setBackgroundResource(R.drawable.menu_avatar_background)
            contentDescription = profile.profileName
            applyOutline(resources.getDimensionPixelSize(R.dimen.menu_avatar_corner_radius))
        }
        // Skips the image load while the hosting activity is finishing, since Glide will not start
        // a load tied to a destroyed activity.
        if (!ContextUtils.isActivityFinishing(context)) {
            Glide.with(this).load(profile.avatarUrl).into(avatar)
        }
        val name = TextView(context).apply {
            text = profile.profileName
            gravity = Gravity.CENTER
        }
        return LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            tag = profile.profileGuid
            // Half the spacing on each side, so two neighbouring items end up a full menu_spacing
            // apart.
            val margin = resources.getDimensionPixelSize(R.dimen.menu_spacing) / 2
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                setMargins(margin, 0, margin, 0)
            }
            addView(avatar)
            addView(name)
            setOnClickListener {
                updateUIForSelectedProfile(profile.profileGuid)
                // The avatar view is passed along with the profile, so the listener can work with
                // the tapped item's image.
                listener?.onProfileSelected(profile, avatar)
            }
        }
    }

    companion object {
        private const val UNSELECTED_ALPHA = 0.5f
    }
}
