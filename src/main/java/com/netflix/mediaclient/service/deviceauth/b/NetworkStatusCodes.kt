package com.netflix.mediaclient.service.deviceauth.b

import com.netflix.mediaclient.StatusCode

/** Status codes that mean the user's network does not work. */
object NetworkStatusCodes {
    private val noNetworkCodes = setOf(StatusCode.NETWORK_ERROR, StatusCode.NET_GENERAL_NETWORK_ERROR, StatusCode.NO_CONNECTIVITY)

    @JvmStatic
    fun isNonWorkingNetwork(statusCode: StatusCode): Boolean = statusCode in noNetworkCodes
}
