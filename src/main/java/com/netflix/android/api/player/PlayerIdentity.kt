package com.netflix.android.api.player

/**
 * A player as other games see it: the player id and the game handle.
 */
class PlayerIdentity(val playerId: String?, val handle: String?) {
    override fun toString(): String = "PlayerIdentity{playerId=$playerId, handle=$handle}"
}
