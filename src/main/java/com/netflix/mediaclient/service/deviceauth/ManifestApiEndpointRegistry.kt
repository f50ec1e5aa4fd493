package com.netflix.mediaclient.service.deviceauth

import android.content.pm.PackageManager
import com.netflix.nfgsdk.internal.PlatformClientContext

/**
 * The API endpoint registry: the API URL is the host app's setting, application meta-data
 * [API_URL_KEY] in its manifest. The SDK names no server of its own.
 */
class ManifestApiEndpointRegistry(private val clientContext: PlatformClientContext) : com.netflix.mediaclient.service.webclient.ApiEndpointRegistry {

    override fun getApiUrl(): String {
        val context = clientContext.applicationContext
        val metaData = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        return metaData?.getString(API_URL_KEY)?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("No API URL: the app must set meta-data $API_URL_KEY")
    }

    companion object {
        const val API_URL_KEY = "com.netflix.nfgsdk.API_URL"
    }
}
