package com.netflix.mediaclient.util

import android.content.Context
import com.netflix.mediaclient.Log

/**
 * Device facts read once, when the platform is created.
 */
object DeviceUtils {
    private const val TAG = "nf_device"

    @Volatile
    private var tablet = false
    @Volatile
    private var totalMemoryMb = -1L

    @JvmStatic
    fun init(context: Context) {
        tablet = ExtLogger.NoConnectionError(context)
        totalMemoryMb = ExtLogger.`Request$ResourceLocationType`(context)
        Log.d(TAG, "init: tablet=$tablet totalMemoryMb=$totalMemoryMb")
    }

    @JvmStatic
    fun isTablet(): Boolean = tablet

    /** Total memory in megabytes, -1 before [init]. */
    @JvmStatic
    fun getTotalMemoryMb(): Long = totalMemoryMb
}
