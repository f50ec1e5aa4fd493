/*
 * Gives the outcome of a whole getPlayerIdentities call, passed to PlayerIdentitiesCallback.
 */
package com.netflix.android.api.player

enum class RequestStatus { OK, ERROR_UNKNOWN, ERROR_LIMIT_EXCEEDED, ERROR_NETWORK, ERROR_PLATFORM_NOT_INITIALIZED }
