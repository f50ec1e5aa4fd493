/*
 * Holds one NetflixPlatformImpl built by the factory and forwards agent-ready listeners to it.
 * createNetflixPlatform replaces any earlier instance. Registering a listener before a platform
 * exists calls its onFailed at once.
 */
package com.netflix.mediaclient.service

import com.netflix.nfgsdk.internal.PlatformClientContext

/**
 * Singleton which is hosting [NetflixPlatform] instance
 */
object NetflixPlatformProvider {
    private var platform: NetflixPlatformImpl? = null

    fun getNetflixPlatform(): NetflixPlatformImpl? = platform

    @Synchronized
    fun createNetflixPlatform(clientContext: PlatformClientContext): NetflixPlatform {
        platform = NetflixPlatformFactory.createNetflixPlatform(clientContext)
        return platform as NetflixPlatform
    }

    @Synchronized
    fun <T : Agent> registerAgentReadyListener(clazz: Class<T>, listener: AgentReadyListener<in T>) {
        if (platform != null) {
            platform!!.registerAgentReadyListener(clazz, listener)
        } else {
            listener.onFailed()
        }
    }
}
