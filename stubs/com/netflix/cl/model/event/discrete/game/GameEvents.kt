// Stand-in for the client event-logging library's game events (com.netflix.cl.model.event.discrete.game).
package com.netflix.cl.model.event.discrete.game

import com.netflix.cl.model.ErrorDetails
import com.netflix.cl.model.event.discrete.DiscreteEvent
import com.netflix.cl.model.game.AppStateType
import com.netflix.cl.model.game.ErrorType
import com.netflix.cl.model.game.PlayerIdentity
import com.netflix.cl.model.game.PlayerIdentityResult
import com.netflix.cl.model.game.PlayerIdentityServiceStatus

data class ErrorOccurred(val type: ErrorType, val details: ErrorDetails) : DiscreteEvent()

data class AppStateChanged(
    val sessionId: String?,
    val newState: AppStateType,
    val previousState: AppStateType
) : DiscreteEvent()

data class PlayerStateEvent(
    val currentPlayerId: String?,
    val previousPlayerId: String?,
    val sessionId: String?
) : DiscreteEvent()

data class GetCurrentPlayerIdentity(
    val identity: PlayerIdentity?,
    val gameVariant: String?,
    val contextIdentifier: String?
) : DiscreteEvent()

class GetPlayerIdentitiesRequest(val playerIds: Array<String>, val contextIdentifier: String?) : DiscreteEvent() {
    override fun toString() = "GetPlayerIdentitiesRequest(${playerIds.toList()}, $contextIdentifier)"
}

class GetPlayerIdentitiesResponse(
    val status: PlayerIdentityServiceStatus,
    val results: Array<PlayerIdentityResult>,
    val contextIdentifier: String?
) : DiscreteEvent() {
    override fun toString() = "GetPlayerIdentitiesResponse($status, ${results.toList()}, $contextIdentifier)"
}
