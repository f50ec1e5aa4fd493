package com.netflix.mediaclient.util

import android.os.Handler
import android.os.Looper

object Handlers {
    /** Handler of the main thread. */
    @JvmField
    val main: Handler = Handler(Looper.getMainLooper())
}
