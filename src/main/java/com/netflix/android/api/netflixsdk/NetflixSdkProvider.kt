package com.netflix.android.api.netflixsdk

import android.app.Activity
import com.netflix.mediaclient.ui.NetflixActivity
import com.netflix.mediaclient.ui.NetflixActivityStateManager
import com.netflix.nfgsdk.internal.NetworkError
import com.netflix.nfgsdk.internal.Request

/**
 * Entry point of the SDK. The first call creates the SDK (and the platform under it); later calls
 * return the same SDK (a new one for a new application). Each call logs the deep link carried by the activity's intent, if any.
 */
object NetflixSdkProvider {
    private var sdk: Request? = null

    class NetflixSdkComponentProvider internal constructor(private val sdk: Request) {
        fun getNetflixSdk(): NetflixSdk = sdk
    }

    @JvmStatic
    @Synchronized
    fun createNetflixSdkComponentProvider(activity: Activity): NetflixSdkComponentProvider {
        NetworkError.NoConnectionError(activity.intent)
        if (activity !is NetflixActivity) NetflixActivityStateManager.onCheckUserAuth(activity)
        val current = sdk?.takeIf { it.appContext === activity.applicationContext }
            ?: Request(activity.applicationContext).also { sdk = it }
        return NetflixSdkComponentProvider(current)
    }
}
