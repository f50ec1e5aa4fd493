package com.netflix.mediaclient.util

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Process
import android.os.StrictMode
import android.view.View

/**
 * Build and device helpers.
 */
object SystemUtils {
    /** Debug build flag: stricter checks and status-code names instead of numbers. */
    @JvmField
    var isDebugBuild: Boolean = false

    /** Oldest Android version the SDK screens support (7.0). */
    private const val MIN_SUPPORTED_API = 24

    /** The Android API level. */
    @JvmStatic
    fun apiLevel(): Int = Build.VERSION.SDK_INT

    /** True when the device meets the SDK's requirements. */
    @JvmStatic
    fun meetsDeviceRequirements(): Boolean = apiLevel() >= MIN_SUPPORTED_API

    /** In debug builds, reports disk and network use on the main thread and leaked objects. */
    @JvmStatic
    fun enableStrictMode() {
        if (!isDebugBuild) return
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build())
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().detectLeakedClosableObjects().penaltyLog().build())
    }

    /** Hides the system bars, so the SDK screen keeps the game's immersive mode. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun hideSystemBars(activity: Activity) {
        activity.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    /** Ends the app's process. */
    @JvmStatic
    fun killProcess(application: Application) {
        Process.killProcess(Process.myPid())
    }
}
