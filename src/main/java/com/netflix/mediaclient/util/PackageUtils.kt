package com.netflix.mediaclient.util

import android.content.Context

object PackageUtils {
    @JvmStatic
    fun getFirstInstallTime(context: Context): Long = AuthFailureError.JSONException(context)

    @JvmStatic
    fun getLastUpdateTime(context: Context): Long = AuthFailureError.NetworkError(context)
}
