package com.netflix.android.api.events

import com.netflix.android.api.netflixsdk.NetflixSdkState

/**
 * Receives the SDK's events on the main thread: user/profile changes and the SDK screens being
 * shown or hidden over the game.
 */
interface NetflixSdkEventHandler {
    fun onUserStateChange(state: NetflixSdkState)

    fun onNetflixUiVisible()

    fun onNetflixUiHidden()
}
