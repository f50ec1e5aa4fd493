package com.netflix.android.api.player

/**
 * Player identity lookups: the current player, and other players by id.
 */
interface NetflixPlayerIdentity {
    class PlayerIdentityResult(val playerIdentity: PlayerIdentity?, val status: PlayerIdentityStatus) {
        override fun toString(): String = "PlayerIdentityResult{$status, $playerIdentity}"
    }

    fun interface PlayerIdentitiesCallback {
        fun onPlayerIdentities(status: RequestStatus, results: Map<String, PlayerIdentityResult>?)
    }

    /** The signed-in player, or null when no profile is signed in. */
    fun getCurrentPlayerIdentity(contextIdentifier: String?, gameVariant: String?): PlayerIdentity?

    /** Looks the players up on the server; the callback runs on the main thread. */
    fun getPlayerIdentities(playerIds: List<String>, contextIdentifier: String?, callback: PlayerIdentitiesCallback)
}
