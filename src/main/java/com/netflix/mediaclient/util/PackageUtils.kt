/*
 * Forwards to AppInfoUtils' install and update times, which are -1 when the package lookup fails.
 */
package com.netflix.mediaclient.util

import android.content.Context

object PackageUtils {
    @JvmStatic
    fun getFirstInstallTime(context: Context): Long = AppInfoUtils.getFirstInstallTime(context)

    @JvmStatic
    fun getLastUpdateTime(context: Context): Long = AppInfoUtils.getLastUpdateTime(context)
}
