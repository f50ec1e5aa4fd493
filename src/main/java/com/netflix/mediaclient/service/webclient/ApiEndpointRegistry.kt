package com.netflix.mediaclient.service.webclient

/** The API endpoint registry. */
interface ApiEndpointRegistry {
    /** The API URL. */
    fun getApiUrl(): String
}
