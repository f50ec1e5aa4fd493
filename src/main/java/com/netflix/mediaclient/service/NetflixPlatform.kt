/*
 * Platform entry: its service registry, start-result callback registration, and start.
 */
package com.netflix.mediaclient.service

interface NetflixPlatform {
    fun getServiceRegistry(): ServiceRegistry

    fun registerCallback(client: InitCallback)

    fun initialize()
}
