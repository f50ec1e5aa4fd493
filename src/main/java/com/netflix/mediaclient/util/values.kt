package com.netflix.mediaclient.util

import android.content.Context

object values {
    /** True when the device has a connected network. */
    @JvmStatic
    fun NoConnectionError(context: Context?): Boolean = ConnectivityUtils.isConnected(context)
}
