package com.netflix.android.api.netflixsdk

/**
 * The game's view of a Netflix profile. The access token is never printed.
 */
class NetflixProfile(
    @JvmField val playerId: String?,
    @JvmField val loggingId: String?,
    @JvmField val gamerAccessToken: String?,
    @JvmField val ucid: String?,
    @JvmField val locale: Locale
) {
    override fun toString(): String =
        "NetflixProfile{playerId=$playerId, loggingId=$loggingId, ucid=$ucid, locale=$locale}"
}
