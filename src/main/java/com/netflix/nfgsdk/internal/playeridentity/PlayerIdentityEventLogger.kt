/*
 * Converts player identity API values into the logging model and hands each event to the
 * DiscreteEventLogger given at construction. Three log methods cover a current-identity lookup, a
 * request for a list of player ids, and the response to it. The companion's mappers translate
 * identities and both status enums entry by entry.
 */
package com.netflix.nfgsdk.internal.playeridentity

import com.netflix.android.api.player.NetflixPlayerIdentity
import com.netflix.android.api.player.PlayerIdentity
import com.netflix.android.api.player.PlayerIdentityStatus
import com.netflix.android.api.player.RequestStatus
import com.netflix.cl.model.event.discrete.game.GetCurrentPlayerIdentity
import com.netflix.cl.model.event.discrete.game.GetPlayerIdentitiesRequest
import com.netflix.cl.model.event.discrete.game.GetPlayerIdentitiesResponse
import com.netflix.cl.model.game.PlayerIdentityResult
import com.netflix.cl.model.game.PlayerIdentityServiceStatus
import com.netflix.cl.model.game.PlayerStatus

/**
 * Logs player identity lookups and their results as discrete events.
 */
class PlayerIdentityEventLogger(private val logger: com.netflix.nfgsdk.internal.playeridentity.DiscreteEventLogger) {

	/**
	 * The status mappers have no else branch, so each API constant needs its own entry here.
	 */
	companion object {

		// Maps the API identity to the logging model identity.
		private fun toIdentity(identity: PlayerIdentity?): com.netflix.cl.model.game.PlayerIdentity? =
			identity?.let {
				com.netflix.cl.model.game.PlayerIdentity(
					it.playerId
				)
			}

		private fun toPlayerStatus(status: PlayerIdentityStatus): PlayerStatus =
			when (status) {
				PlayerIdentityStatus.OK -> PlayerStatus.ok
				PlayerIdentityStatus.NOT_FOUND -> PlayerStatus.notFound
				PlayerIdentityStatus.UNAVAILABLE -> PlayerStatus.unavailable
			}

		private fun toServiceStatus(status: RequestStatus): PlayerIdentityServiceStatus =
			when (status) {
				RequestStatus.OK -> PlayerIdentityServiceStatus.ok
				RequestStatus.ERROR_UNKNOWN -> PlayerIdentityServiceStatus.errorUnknown
				RequestStatus.ERROR_LIMIT_EXCEEDED -> PlayerIdentityServiceStatus.errorLimitExceeded
				RequestStatus.ERROR_NETWORK -> PlayerIdentityServiceStatus.errorNetwork
				RequestStatus.ERROR_PLATFORM_NOT_INITIALIZED -> PlayerIdentityServiceStatus.errorPlatformNotInitialized
			}
	}

	fun logGetCurrentPlayerIdentity(
		currentPlayerIdentity: PlayerIdentity?,
		contextIdentifier: String?,
		gameVariant: String?
	) {
		// The event takes gameVariant before contextIdentifier, the reverse of this method's
		// parameter order.
		logger.logEvent(
			GetCurrentPlayerIdentity(
				toIdentity(currentPlayerIdentity),
				gameVariant,
				contextIdentifier
			)
		)
	}

	fun logGetPlayerIdentitiesRequest(
		playerIds: List<String>,
		contextIdentifier: String?
	) {
		logger.logEvent(
			GetPlayerIdentitiesRequest(
				playerIds.toTypedArray(),
				contextIdentifier
			)
		)
	}

	fun logGetPlayerIdentitiesResponse(
		results: Map<String, NetflixPlayerIdentity.PlayerIdentityResult>?,
		status: RequestStatus,
		contextIdentifier: String?
	) {
		// Only the map's values are logged; the player-id keys are dropped. A null map logs an
		// empty array, and {"p1" -> result} logs one PlayerIdentityResult.
		val typedArray = results?.values?.map {
			PlayerIdentityResult(
				toIdentity(it.playerIdentity),
				toPlayerStatus(it.status)
			)
		}?.toTypedArray() ?: arrayOf()

		logger.logEvent(
			GetPlayerIdentitiesResponse(
				toServiceStatus(status),
				typedArray,
				contextIdentifier
			)
		)
	}
}
