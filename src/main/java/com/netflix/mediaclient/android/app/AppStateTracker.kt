package com.netflix.mediaclient.android.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.netflix.mediaclient.Log
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Tracks whether the app is in the foreground (an activity is started) and how many activities
 * exist, from the application's activity lifecycle callbacks. An activity created before the
 * tracker is counted from its first callback.
 */
class AppStateTracker(application: Application) {

    /** Told when the app moves to the foreground ([AppStateListener.onForeground]) or the background ([AppStateListener.onBackground]). */
    interface AppStateListener {
        fun onForeground(state: com.netflix.mediaclient.android.app.AppStateTracker)
        fun onBackground(state: com.netflix.mediaclient.android.app.AppStateTracker)
    }

    private val listeners = CopyOnWriteArraySet<AppStateListener>()
    /** Each known activity, with whether it is started. */
    private val activities = WeakHashMap<Activity, Boolean>()

    init {
        application.registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacksAdapter() {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = update(activity, false)
            override fun onActivityStarted(activity: Activity) = update(activity, true)
            override fun onActivityResumed(activity: Activity) = update(activity, true)
            override fun onActivityPaused(activity: Activity) = update(activity, true)
            override fun onActivityStopped(activity: Activity) = update(activity, false)
            override fun onActivityDestroyed(activity: Activity) = update(activity, null)
        })
    }

    /** Records [activity] as started, stopped, or gone (null), and tells listeners of a change. */
    @Synchronized
    private fun update(activity: Activity, started: Boolean?) {
        val wasForeground = isInForeground()
        if (started == null) activities.remove(activity) else activities[activity] = started
        val foreground = isInForeground()
        if (foreground == wasForeground) return
        Log.d(TAG, if (foreground) "app in foreground" else "app in background")
        listeners.forEach { if (foreground) it.onForeground(this) else it.onBackground(this) }
    }

    /** True while the app is in the foreground. */
    @Synchronized
    fun isInForeground(): Boolean = activities.containsValue(true)

    /** The number of activities that exist. */
    @Synchronized
    fun activityCount(): Int = activities.size

    fun addListener(listener: AppStateListener) {
        listeners.add(listener)
    }

    companion object {
        private const val TAG = "nf_appState"
    }
}
