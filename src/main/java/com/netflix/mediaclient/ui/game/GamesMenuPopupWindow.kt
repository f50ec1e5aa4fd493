package com.netflix.mediaclient.ui.game

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import com.netflix.mediaclient.android.app.ActivityLifecycleCallbacksAdapter
import com.netflix.mediaclient.service.user.UserAgent
import com.netflix.mediaclient.ui.menu.MenuActivity
import com.netflix.nfgsdk.R

/**
 * A popup window that shows a clipped profile icon. This popup window is designed for games
 * specifically.
 */
class GamesMenuPopupWindow(context: Context) : PopupWindow()  {
    private val application: Application
    private var activityHashCode: Int
    private val menuMargin: Int
    private var userAgent: UserAgent? = null
    private var callbacksRegistered = false
    private var currentLocation: Location

    init {
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isFocusable = false
        application = context.applicationContext as Application
        menuMargin = context.resources.getDimensionPixelSize(R.dimen.menu_margin)
        activityHashCode = -1
        currentLocation = Location.NONE
    }

    /**
     * Follows one activity, identified by activityHashCode, across recreation. The hash is saved
     * into the outgoing state, and the recreated activity whose bundle carries it gets the popup
     * again.
     */
    private val lifecycleCallbacks: Application.ActivityLifecycleCallbacks = object : ActivityLifecycleCallbacksAdapter() {

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            if (savedInstanceState != null
                && savedInstanceState.getInt(EXTRA_ACTIVITY_HASH_CODE) == activityHashCode) {
                // attachToActivity replaces activityHashCode with the new instance's hash, so
                // later save and destroy callbacks follow the recreated activity.
                attachToActivity(activity)
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            if (activity.hashCode() == activityHashCode) {
                outState.putInt(EXTRA_ACTIVITY_HASH_CODE, activityHashCode)
            }
        }

        override fun onActivityDestroyed(activity: Activity) {
            if (activity.hashCode() == activityHashCode) {
                // Only the tracked activity's destruction dismisses the popup. After a recreation,
                // onActivityCreated shows it again; once it finishes for good, the callbacks go.
                dismiss()
                if (activity.isFinishing) {
                    application.unregisterActivityLifecycleCallbacks(this)
                    callbacksRegistered = false
                }
            }
        }
    }

    fun show(userAgent: UserAgent?, activity: Activity, location: Int) {
        // Callbacks are registered once per window. Later calls only refresh the content and
        // reattach.
        if (!callbacksRegistered) {
            application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
            callbacksRegistered = true
            activityHashCode = activity.hashCode()
        }
        updateContent(activity, userAgent, Location.create(location, menuMargin))
        attachToActivity(activity)
    }

    /**
     * Shows (or brings up's to the top) the popup window at the provided location.
     */
    private fun showAt(view: View, location: Location) {
        val context = view.context
        // Content is rebuilt on every show, so each reattach gets a fresh GamesMenuView when the
        // user is logged in.
        updateContent(context, userAgent, location)
        showAtLocation(view, location.gravity, location.x, location.y)
    }

    private fun updateContent(
        context: Context,
        agent: UserAgent?,
        location: Location,
    ) {
        userAgent = agent
        currentLocation = location
        // With no agent or a logged-out user, contentView is left as it was, possibly empty.
        agent?.takeIf { it.isUserLoggedIn }?.let { userAgent ->
            val view = GamesMenuView(context)
            view.userAgent = userAgent
            view.setOnClickListener { onMenuClick(it) }
            // Expansion is posted so it runs after the view is attached to the shown popup, not
            // during construction. It is animated when the window was not showing before.
            val animated = !isShowing
            view.post { expandMenu(view, animated) }
            contentView = view
        }
    }

    /**
     * Shows the popup window over the activity's content view, waiting until the
     * content view is attached to a window if it isn't yet.
     */
    private fun attachToActivity(activity: Activity) {
        activityHashCode = activity.hashCode()
        val rootView = activity.findViewById<View>(android.R.id.content)
        // showAtLocation needs the root view's window token. Until the view is attached, showing
        // is deferred to the attach callback.
        if (rootView.isAttachedToWindow) {
            showAt(rootView, currentLocation)
        } else {
            val attachListener = object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) {
                    showAt(rootView, currentLocation)
                    // One-shot listener: removed after the first attach so later attaches do not
                    // show the popup again.
                    rootView.removeOnAttachStateChangeListener(this)
                }

                override fun onViewDetachedFromWindow(view: View) {}
            }
            rootView.addOnAttachStateChangeListener(attachListener)
        }
    }

    /**
     * Simple structure to store location information for popup window.
     */
    private data class Location(var gravity: Int, var x: Int, var y: Int) {
        companion object {
            /**
             * Placeholder until the first show supplies a real location.
             */
            val NONE = Location(-1, -1, -1)

            // location: 1 top left, 2 top right, 3 bottom left, 4 bottom right, 5 right
            fun create(location: Int, menuMargin: Int): Location {
                val gravity = when (location) {
                    1 -> {
                        Gravity.LEFT or Gravity.TOP
                    }
                    2 -> {
                        Gravity.RIGHT or Gravity.TOP
                    }
                    3 -> {
                        Gravity.LEFT or Gravity.BOTTOM
                    }
                    4 -> {
                        Gravity.RIGHT or Gravity.BOTTOM
                    }
                    5 -> {
                        Gravity.RIGHT or Gravity.CENTER_VERTICAL
                    }
                    else -> {
                        Gravity.RIGHT or Gravity.TOP
                    }
                }
                // x is always the margin from the horizontal edge. For example, with a margin of
                // 24, location 5 gives (RIGHT|CENTER_VERTICAL, 24, 0), where y stays 0 to keep it
                // centred. Location 1 gives (LEFT|TOP, 24, 24). Unknown values fall back to top
                // right.
                return Location(gravity, menuMargin, if (location == 5) 0 else menuMargin)
            }
        }
    }

    companion object {
        /**
         * Shared by every window instance: only the first expansion shows the welcome message
         * until reset() is called.
         */
        private var showWelcome = true
        const val EXTRA_ACTIVITY_HASH_CODE =
            "gamesMenuPopupWindow:activityHashCode"

        fun reset() {
            showWelcome = true
        }

        private fun onMenuClick(view: View) {
            val context = view.context
            MenuActivity.startMenuSettingsActivity(context)
        }

        private fun expandMenu(menuView: GamesMenuView, animated: Boolean) {
            menuView.expand(showWelcome, animated)
            showWelcome = false
        }
    }
}
