package com.netflix.mediaclient.util

import android.content.Context
import com.netflix.mediaclient.Log

object DeviceUtils {
    private const val TAG = "nf_device"

    /** Reads the device category and memory once, filling ExtLogger's caches. */
    @JvmStatic
    fun init(context: Context) {
        val tablet = DeviceInfo.isTablet(context)
        val totalMemoryMb = DeviceInfo.getTotalMemoryMb(context)
        Log.d(TAG, "init: tablet=$tablet totalMemoryMb=$totalMemoryMb")
    }
}
