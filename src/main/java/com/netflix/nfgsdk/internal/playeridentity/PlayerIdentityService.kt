/*
 * Answers the game's player-identity calls. The current identity is built directly from the
 * signed-in profile. A list lookup is capped at MAX_PLAYER_IDS and waits for platform init through
 * registerCallback. It then runs PlayerIdentitiesQuery on the IO dispatcher and maps each
 * requested id to a result. Every outcome goes through one local answer function, which logs the
 * response event on the current thread and posts the callback to the main thread. Network
 * failures, other failures and init failure each map to their own RequestStatus.
 */
package com.netflix.nfgsdk.internal.playeridentity

import android.os.Handler
import android.os.Looper
import com.apollographql.apollo3.exception.ApolloNetworkException
import com.netflix.android.api.player.NetflixPlayerIdentity
import com.netflix.android.api.player.PlayerIdentity
import com.netflix.android.api.player.PlayerIdentityStatus
import com.netflix.android.api.player.RequestStatus
import com.netflix.mediaclient.Log
import com.netflix.mediaclient.android.app.Status
import com.netflix.mediaclient.service.InitCallback
import com.netflix.mediaclient.service.NetflixPlatform
import com.netflix.mediaclient.service.user.UserAgent
import com.netflix.nfgsdk.internal.graphql.data.PlayerIdentitiesQuery
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The game's player-identity lookups. Every lookup logs its request and its response event.
 */
class PlayerIdentityService(private val platform: NetflixPlatform) : NetflixPlayerIdentity {
    private val events = PlayerIdentityEventLogger(com.netflix.mediaclient.util.l10n.ClEventSink())
    /**
     * Bound to the main looper, so callbacks reach the game on the main thread whichever thread
     * answers.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private fun userAgent(): UserAgent? = platform.getServiceRegistry().requireAgent(UserAgent::class.java)

    /**
     * With no current profile the identity is null, and the null identity is still logged.
     */
    override fun getCurrentPlayerIdentity(contextIdentifier: String?, gameVariant: String?): PlayerIdentity? {
        val profile = userAgent()?.currentProfile
        val identity = profile?.let { PlayerIdentity(it.gamerProfileId, it.fullHandle) }
        events.logGetCurrentPlayerIdentity(identity, contextIdentifier, gameVariant)
        return identity
    }

    /**
     * More than MAX_PLAYER_IDS ids are refused without a server call; with no platform the
     * lookup fails as not initialized.
     */
    override fun getPlayerIdentities(playerIds: List<String>, contextIdentifier: String?, callback: NetflixPlayerIdentity.PlayerIdentitiesCallback) {
        events.logGetPlayerIdentitiesRequest(playerIds, contextIdentifier)
        // The trailing Unit makes the lambda return Unit, whatever the last call returns.
        val answer = { status: RequestStatus, results: Map<String, NetflixPlayerIdentity.PlayerIdentityResult>? ->
            events.logGetPlayerIdentitiesResponse(results, status, contextIdentifier)
            mainHandler.post { callback.onPlayerIdentities(status, results) }
            Unit
        }
        // For example, 51 ids get ERROR_LIMIT_EXCEEDED with null results and no server call, while
        // exactly 50 go on.
        if (playerIds.size > MAX_PLAYER_IDS) {
            answer(RequestStatus.ERROR_LIMIT_EXCEEDED, null)
            return
        }
        platform.registerCallback(object : InitCallback {
            override fun onInitSuccess(userAgent: UserAgent?) {
                // A null user agent is handled as an init failure, which answers
                // ERROR_PLATFORM_NOT_INITIALIZED; the return works because onInitFailure returns
                // Unit.
                val agent = userAgent ?: return onInitFailure(com.netflix.mediaclient.android.app.SdkStatuses.INIT_AGENT_FAILED)
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // A null list of identities is treated as empty, so every requested id
                        // then becomes NOT_FOUND.
                        val entries = agent.getGraphQlRepository().query(query = PlayerIdentitiesQuery(playerIds))
                            .dataAssertNoErrors().playerIdentities.orEmpty()
                        // Keys are the requested ids in request order, each matched to the first
                        // entry with that playerId. For example, if ["a","b"] comes back with only
                        // an OK entry for "a", the map is a to an OK identity and b to NOT_FOUND;
                        // a duplicated id collapses to one key.
                        answer(RequestStatus.OK, playerIds.associateWith { id -> toResult(entries.firstOrNull { it.playerId == id }) })
                    } catch (e: ApolloNetworkException) {
                        answer(RequestStatus.ERROR_NETWORK, null)
                    } catch (e: Exception) {
                        Log.NetworkError(TAG, "player identity lookup failed: $e")
                        answer(RequestStatus.ERROR_UNKNOWN, null)
                    }
                }
            }

            override fun onInitFailure(status: Status) {
                answer(RequestStatus.ERROR_PLATFORM_NOT_INITIALIZED, null)
            }
        })
    }

    private fun toResult(entry: PlayerIdentitiesQuery.Entry?): NetflixPlayerIdentity.PlayerIdentityResult {
        // The server's status string must equal an enum constant's name exactly; for example,
        // "UNAVAILABLE" maps to UNAVAILABLE, while "ok", an unknown string or null maps to
        // NOT_FOUND.
        val status = entry?.status?.let { s -> PlayerIdentityStatus.values().firstOrNull { it.name == s } } ?: PlayerIdentityStatus.NOT_FOUND
        // Only an OK status carries an identity; the other statuses return a null identity.
        val identity = if (status == PlayerIdentityStatus.OK) PlayerIdentity(entry?.playerId, entry?.handle) else null
        return NetflixPlayerIdentity.PlayerIdentityResult(identity, status)
    }

    companion object {
        const val MAX_PLAYER_IDS = 50
        private const val TAG = "nf_playerIdentity"
    }
}
