package com.netflix.android.api.netflixsdk

import android.app.Activity
import com.netflix.android.api.events.NetflixSdkEventHandler
import com.netflix.android.api.player.NetflixPlayerIdentity
import com.netflix.nfgsdk.internal.NoConnectionError

/**
 * What a game calls. Get it with NetflixSdkProvider.createNetflixSdkComponentProvider(activity).getNetflixSdk().
 */
interface NetflixSdk {
    /** Signs the player in if needed (login screens or profile gate); reports through the callback when signed in. */
    fun checkUserAuth(callback: NoConnectionError.JSONException)

    /** Shows the games menu button over the activity at a Gravity location. */
    fun showNetflixMenu(activity: Activity, location: Int)

    fun registerEventHandler(handler: NetflixSdkEventHandler)

    fun getSdkState(): NetflixSdkState

    fun getPlayerIdentity(): NetflixPlayerIdentity
}
