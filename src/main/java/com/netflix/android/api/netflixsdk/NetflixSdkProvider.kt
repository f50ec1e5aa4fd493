package com.netflix.android.api.netflixsdk

import android.app.Activity
import com.netflix.mediaclient.ui.NetflixActivity
import com.netflix.mediaclient.ui.NetflixActivityStateManager
import com.netflix.nfgsdk.internal.NetflixSdkHelper
import com.netflix.nfgsdk.internal.NetflixSdkImpl

/**
 * Entry point of the SDK. The first call creates the SDK (and the platform under it); later calls
 * return the same SDK (a new one for a new application). Each call logs the deep link carried by the activity's intent, if any.
 */
object NetflixSdkProvider {
    private var sdk: NetflixSdkImpl? = null

    class NetflixSdkComponentProvider internal constructor(private val sdk: NetflixSdkImpl) {
        fun getNetflixSdk(): NetflixSdk = sdk
    }

    @JvmStatic
    @Synchronized
    fun createNetflixSdkComponentProvider(activity: Activity): NetflixSdkComponentProvider {
        NetflixSdkHelper.logDeepLink(activity.intent)
        if (activity !is NetflixActivity) NetflixActivityStateManager.onCheckUserAuth(activity)
        val current = sdk?.takeIf { it.appContext === activity.applicationContext }
            ?: NetflixSdkImpl(activity.applicationContext).also { sdk = it }
        return NetflixSdkComponentProvider(current)
    }
}
