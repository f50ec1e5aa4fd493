package com.netflix.mediaclient.service

import com.netflix.mediaclient.service.deviceauth.DeviceAuthAgent
import com.netflix.mediaclient.service.user.UserAgentImpl
import com.netflix.nfgsdk.internal.PlatformClientContext

/**
 * Builds the platform with its agents. The network, MSL and device-auth agents start first, the
 * user agent once MSL and network are ready, then logging and the game session. If any agent fails, logging
 * still starts (error batch), so the failure can be logged.
 */
object NetflixPlatformFactory {
    fun createNetflixPlatform(clientContext: PlatformClientContext): NetflixPlatformImpl {
        val logging = com.netflix.mediaclient.service.logging.NgpLoggingImpl(clientContext)
        val agents = listOf(
            com.netflix.mediaclient.service.d.NetworkAgentImpl(clientContext, mutableListOf(), com.netflix.mediaclient.net.NetworkManager()),
            com.netflix.mediaclient.service.msl.MslAgent(clientContext),
            DeviceAuthAgent(clientContext),
            UserAgentImpl(clientContext),
            logging,
            com.netflix.nfgsdk.internal.j.GameSessionAgent(clientContext)
        )
        return NetflixPlatformImpl(clientContext, agents, listOf(logging))
    }
}
