/*
 * Shows the player's profile avatar and a welcome header, staying hidden until expand scales it up
 * from zero. Setting userAgent records the profile guid and loads the avatar image and localized
 * welcome text through updateView. Each time the window becomes visible, the view checks the user
 * agent again: it removes itself from its parent if the user is logged out, or reloads and
 * re-expands with the welcome message when the stored guid no longer matches.
 */
package com.netflix.mediaclient.ui.game

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.text.Html
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.netflix.mediaclient.Log
import com.netflix.mediaclient.service.user.UserAgent
import com.netflix.mediaclient.service.ContextUtils
import com.netflix.mediaclient.servicemgr.interface_.user.UserProfile
import com.netflix.nfgsdk.R
import com.netflix.nfgsdk.databinding.NfgsmGamesMenuBinding
import java.util.Locale

class GamesMenuView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    var avatar: ImageView
    private val welcomeHeader: TextView
    /**
     * The guid is stored only for a logged-in user, but updateView still runs whenever
     * currentProfile is non-null.
     */
    var userAgent: UserAgent? = null
        set(value) {
            field = value
            value?.also { userAgent ->
                if (userAgent.isUserLoggedIn) {
                    currentProfileGuid = userAgent.currentProfileGuid
                }
                userAgent.currentProfile?.also { userProfile ->
                    updateView(userProfile)
                }
            }
        }
    /**
     * Holds the guid of the profile last shown. While it is null, any non-null guid counts as a
     * profile change on the next visibility check.
     */
    private var currentProfileGuid: String? = null
    /**
     * A single runnable instance is kept so that removeCallbacks can cancel a hide that is still
     * pending.
     */
    private val hideWelcomeRunnable = Runnable { hideWelcome() }

    init {
        // The binding is inflated without a parent, so its root is added to this layout at the end
        // of init.
        val views = NfgsmGamesMenuBinding.inflate(LayoutInflater.from(context))
        id = R.id.netflix_menu_view
        avatar = views.profileIconImageView.also {
            it.clipToOutline = true
        }
        welcomeHeader = views.messageHeader
        translationZ = 1f
        // The view stays GONE until expand makes it visible.
        visibility = View.GONE
        addView(views.root)
    }

    fun expand(showWelcomeMessage: Boolean = false, animated: Boolean = true) {
        // Scale is reset to 0 so each expand grows from nothing. With animated false, the zero
        // duration jumps straight to full size.
        scaleX = 0f
        scaleY = 0f
        visibility = View.VISIBLE
        avatar.visibility = View.VISIBLE
        if (showWelcomeMessage) {
            welcomeHeader.visibility = View.VISIBLE
            // The welcome header disappears 3000 ms after the latest expand.
            removeCallbacks(hideWelcomeRunnable)
            postDelayed(hideWelcomeRunnable, ANIMATE_COLLAPSE_TIME_MS)
        } else {
            welcomeHeader.visibility = View.GONE
        }

        val animator = animate().scaleX(1f).scaleY(1f)
        if (!animated) {
            animator.duration = 0
        }
        animator.start()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        Log.d(TAG, "onWindowVisibilityChanged: $visibility ${visibility == View.VISIBLE}")
        if (visibility == View.VISIBLE) {
            userAgent?.also { userAgent ->
                // remove the view from parent if user is no longer logged in
                if (!userAgent.isUserLoggedIn) {
                    (parent as? ViewGroup)?.also { viewGroup ->
                        viewGroup.removeView(this)
                    }
                } else {
                    // update avatar and animate into view if current profile changes
                    if (userAgent.currentProfileGuid != currentProfileGuid) {
                        val currentProfile = userAgent.currentProfile
                        if (currentProfile != null) {
                            // If the current profile is null, the guid is left unchanged, so the
                            // next visibility check tries the refresh again.
                            currentProfileGuid = userAgent.currentProfileGuid
                            updateView(currentProfile)
                            // Uses the default animated true, so a profile switch always animates
                            // in and shows the welcome header.
                            expand(true)
                        }
                    }
                }
            }
        }
    }

    private fun hideWelcome() {
        welcomeHeader.visibility = View.GONE
    }

    private fun updateView(userProfile: UserProfile) {
        // Any exception here is logged and swallowed, so the view keeps its previous avatar and
        // text.
        try {
            // call to Glide will throw if activity is finishing or destroyed so bail out early
            if (ContextUtils.isActivityFinishing(context)) {
                Log.w(TAG, "updateView: activity finishing or destroyed")
                return
            }

            context?.also { context ->
                Glide
                        .with(context)
                        .load(userProfile.avatarUrl)
                        .into(avatar)

                // Update views with localized text
                val currentLocale = com.netflix.msl.client.j.MslHttpResponse.localeStore(context)
                        .appLocale()
                        .toLocale()
                // Strings are resolved for the locale read from the store, not for the view's own
                // configuration locale.
                val localizedResources = localizedResources(context, currentLocale)
                // The profile name fills the welcome_header format, and the result is parsed as
                // HTML in legacy mode.
                welcomeHeader.text = Html.fromHtml(localizedResources.getString(R.string.welcome_header, userProfile.profileName), Html.FROM_HTML_MODE_LEGACY)
                avatar.contentDescription = welcomeHeader.text
            }
        } catch (e: Exception) {
            Log.e(TAG, "updateView: $e")
        }
    }

    /**
     * Returns the resources of the given context resolved for the given locale.
     *
     * @param locale the locale to use
     */
    private fun localizedResources(context: Context, locale: Locale): Resources {
        // The view's configuration is copied, so only the locale differs in the derived context.
        val configuration = Configuration(resources.configuration)
        configuration.setLocale(locale)
        val localizedContext = context.createConfigurationContext(configuration)
        return localizedContext.resources
    }

    companion object {
        const val TAG = "GamesMenuView"
        /**
         * Used as the delay before the welcome header is hidden, not as an animation duration.
         */
        const val ANIMATE_COLLAPSE_TIME_MS = 3000L
    }
}
