package com.netflix.android.api.netflixsdk

/**
 * The current profile and the one it replaced; either is null when no profile is signed in.
 */
class NetflixSdkState(
    @JvmField val currentProfile: NetflixProfile?,
    @JvmField val previousProfile: NetflixProfile?
) {
    override fun toString(): String = "NetflixSdkState{current=$currentProfile, previous=$previousProfile}"
}
