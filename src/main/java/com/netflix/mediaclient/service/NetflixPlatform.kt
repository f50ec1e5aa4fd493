package com.netflix.mediaclient.service

interface NetflixPlatform {
    fun getServiceRegistry(): ServiceRegistry

    /** The registry as the agents see it. */
    fun ParseError(): ParseError = getServiceRegistry()

    fun registerCallback(client: InitCallback)

    fun initialize()
}
