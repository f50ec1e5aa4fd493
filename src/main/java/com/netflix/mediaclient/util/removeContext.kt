package com.netflix.mediaclient.util

import android.os.Handler
import android.os.Looper

object removeContext {
    /** Handler of the main thread. */
    @JvmField
    val NetworkError: Handler = Handler(Looper.getMainLooper())

    /** The main-thread check. */
    @JvmStatic
    fun NetworkError() = ThreadUtils.assertOnMain()
}
