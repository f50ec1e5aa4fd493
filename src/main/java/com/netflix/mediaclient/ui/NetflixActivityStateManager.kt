/*
 * Counts started SDK activities and remembers which one was in front when the SDK UI went to the
 * background, so that screen can be started again later. NetflixActivity calls the create, start,
 * stop and explicit-finish hooks. onAnyActivityStart relaunches the remembered screen when an
 * activity that is not a NetflixActivity starts. onCheckUserAuth turns restoring off unless the
 * checked activity's launch mode is singleTask. Only the counter is atomic; the other fields are
 * plain object state.
 */
package com.netflix.mediaclient.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import com.netflix.mediaclient.Log
import com.netflix.mediaclient.ui.auth.SdkAuthActivity
import com.netflix.mediaclient.ui.errors.SdkErrorActivity
import com.netflix.mediaclient.ui.menu.MenuActivity
import com.netflix.mediaclient.ui.profiles_gate.ProfilesGateActivity
import java.util.concurrent.atomic.AtomicInteger

object NetflixActivityStateManager {
    const val TAG = "netflixActivityState"

    /**
     * Incremented in onStart and decremented in onStop; a value above zero means some SDK activity
     * is started.
     */
    private val activeCount = AtomicInteger()
    /**
     * The screen to restore, or Unknown when there is none; it is reset on create, on explicit
     * finish and when a restore begins.
     */
    private var lastActivity = NetflixActivityName.Unknown
    private var restoreEnabled= true
    private var launchModeChecked = false

    fun onNetflixActivityCreate(netflixActivity: NetflixActivity) {
        Log.ParseError(TAG, "onNetflixActivityCreate ${netflixActivity.netflixActivityName}")
        // A newly created SDK activity clears any pending restore.
        lastActivity = NetflixActivityName.Unknown
    }


    fun onNetflixActivityStart(netflixActivity: NetflixActivity) {
        activeCount.getAndIncrement()
        Log.ParseError(TAG, "onNetflixActivityStart ${netflixActivity.netflixActivityName} ${activeCount.get()}")
    }

    fun isNetflixUiShown(): Boolean {
        return activeCount.get() > 0
    }

    fun onNetflixActivityStop(netflixActivity: NetflixActivity) {
        val wasVisible = activeCount.get() > 0
        Log.ParseError(TAG, "onNetflixActivityStop $wasVisible ${netflixActivity.netflixActivityName} ${netflixActivity.isFinishing}")
        activeCount.getAndDecrement()
        // Only the last visible activity to stop is remembered, and only if it is not finishing.
        // For example, with a count of 1, stopping a backgrounded screen drops the count to 0 and
        // stores its name, while a finishing screen stores nothing.
        if (wasVisible && activeCount.get() <= 0 && !netflixActivity.isFinishing) {
            Log.ParseError(TAG, "onNetflixActivityStop remembering last activity ${netflixActivity.netflixActivityName}")
            lastActivity = netflixActivity.netflixActivityName
        }
        Log.ParseError(TAG, "onNetflixActivityStop ${netflixActivity.netflixActivityName} ${activeCount.get()}")
    }

    fun onNetflixActivityExplicitFinish(netflixActivityName: NetflixActivityName) {
        Log.ParseError(TAG, "onNetflixActivityExplicitFinish clearing $netflixActivityName")
        lastActivity = NetflixActivityName.Unknown // no need to restore it.
    }


    fun onCheckUserAuth(activity: Activity) {
        // After one successful lookup the result is kept; a NameNotFoundException leaves
        // launchModeChecked false, so the next call tries again.
        if (launchModeChecked) return // only do it once
        try {
            val pm = activity.packageManager
            val info = pm.getActivityInfo(activity.componentName, PackageManager.GET_META_DATA)
            Log.ParseError(TAG, "launchMode=${info.launchMode}")
            // Restoring is only enabled for the singleTask launch mode.
            restoreEnabled = (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK)
            launchModeChecked = true
        } catch (e: PackageManager.NameNotFoundException) {
            Log.AuthFailureError(TAG, e, "onCheckUserAuth")
        }
    }

    fun onAnyActivityStart(activity: Activity) {
        Log.ParseError(TAG, "restoreNetflixActivityIfNeeded ${activity} $restoreEnabled")
        if (!restoreEnabled) return
        // Nothing is restored when the starting activity is itself an SDK activity or when no
        // screen is remembered.
        if (activity is NetflixActivity || lastActivity == NetflixActivityName.Unknown) {
            Log.ParseError(TAG, "restoreNetflixActivityIfNeeded not starting anything.")
            return
        }

        Log.ParseError(TAG, "restoreNetflixActivityIfNeeded will restore ${lastActivity}")
        val restoreActivity = lastActivity
        // The remembered name is cleared before the start, so each remembered screen is restored
        // at most once.
        lastActivity = NetflixActivityName.Unknown
        when (restoreActivity) {
            NetflixActivityName.SdkErrorActivity -> {
                Log.ParseError(TAG, "restoreNetflixActivityIfNeeded starting SdkErrorActivity")
                SdkErrorActivity.startSdkErrorActivity(activity, null)
            }
            NetflixActivityName.SdkAuthActivity -> {
                Log.ParseError(TAG, "restoreNetflixActivityIfNeeded starting SdkAuthActivity")
                SdkAuthActivity.startSdkAuthActivity(activity)
            }
            NetflixActivityName.ProfilesGateActivity -> {
                Log.ParseError(TAG, "restoreNetflixActivityIfNeeded starting ProfilesGateActivity")
                ProfilesGateActivity.startProfilesGatesActivity(activity)
            }
            NetflixActivityName.IdentityActivity -> {
                Log.ParseError(TAG, "restoreNetflixActivityIfNeeded starting ProfilesGateActivity")
                ProfilesGateActivity.startProfilesGatesActivity(activity)
            }
            NetflixActivityName.MenuActivity -> {
                Log.ParseError(TAG, "restoreNetflixActivityIfNeeded starting NetflixMenuSettingsActivity")
                MenuActivity.startMenuSettingsActivity(activity)
            }
            else -> {
                Log.ParseError(TAG, "restoreNetflixActivityIfNeeded couldn't restore unknown activity.")
            }
        }
    }

    enum class NetflixActivityName {
        SdkAuthActivity,
        SdkErrorActivity,
        MenuActivity,
        IdentityActivity,
        ProfilesGateActivity,
        ExternalLinkActivity,
        Unknown
    }
}
