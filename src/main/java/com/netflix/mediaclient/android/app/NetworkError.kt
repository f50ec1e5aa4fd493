package com.netflix.mediaclient.android.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.netflix.mediaclient.Log
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Tracks whether the app is in the foreground (an activity is started) and how many activities
 * exist, from the application's activity lifecycle callbacks.
 */
class NetworkError(application: Application) {

    /** Told when the app moves to the foreground ([NetworkError]) or the background ([ParseError]). */
    interface NetworkError_2 {
        fun NetworkError(state: com.netflix.mediaclient.android.app.NetworkError)
        fun ParseError(state: com.netflix.mediaclient.android.app.NetworkError)
    }

    private val listeners = CopyOnWriteArraySet<NetworkError_2>()
    private var startedActivities = 0
    private var activities = 0

    init {
        application.registerActivityLifecycleCallbacks(object : Request() {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                activities++
            }

            override fun onActivityDestroyed(activity: Activity) {
                if (activities > 0) activities--
            }

            override fun onActivityStarted(activity: Activity) {
                if (startedActivities++ == 0) {
                    Log.d(TAG, "app in foreground")
                    listeners.forEach { it.NetworkError(this@NetworkError) }
                }
            }

            override fun onActivityStopped(activity: Activity) {
                if (startedActivities > 0 && --startedActivities == 0) {
                    Log.d(TAG, "app in background")
                    listeners.forEach { it.ParseError(this@NetworkError) }
                }
            }
        })
    }

    /** True while the app is in the foreground. */
    fun NoConnectionError(): Boolean = startedActivities > 0

    /** The number of activities that exist. */
    fun JSONException(): Int = activities

    fun NoConnectionError(listener: NetworkError_2) {
        listeners.add(listener)
    }

    companion object {
        private const val TAG = "nf_appState"
    }
}
