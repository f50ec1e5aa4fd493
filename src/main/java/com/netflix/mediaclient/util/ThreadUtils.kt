package com.netflix.mediaclient.util

import android.os.Looper
import com.netflix.mediaclient.Log

object ThreadUtils {
    private const val TAG = "nf_thread"

    private fun isOnMain(): Boolean = Looper.getMainLooper().thread === Thread.currentThread()

    /**
     * Off the main thread this throws when the debug flag [SystemUtils.isDebugBuild] is set,
     * and logs an error otherwise.
     */
    @JvmStatic
    fun assertOnMain() {
        if (isOnMain()) return
        IllegalStateException("Not on the main thread: ${Thread.currentThread().name}").let {
            if (SystemUtils.isDebugBuild) throw it
            Log.e(TAG, it, "assertOnMain failed")
        }
    }
}
