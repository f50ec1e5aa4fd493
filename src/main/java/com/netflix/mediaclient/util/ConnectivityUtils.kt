/*
 * Reports whether the device has a connected active network, using the deprecated NetworkInfo API.
 */
package com.netflix.mediaclient.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo

object ConnectivityUtils {
    enum class NetworkType { wired, wifi, mobile }

    @JvmStatic
    @Suppress("DEPRECATION")
    fun getActiveNetworkInfo(context: Context): NetworkInfo? =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo

    /**
     * A null context, a missing connectivity service or no active network all give false.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun isConnected(context: Context?): Boolean =
        context != null && getActiveNetworkInfo(context)?.isConnected == true
}
