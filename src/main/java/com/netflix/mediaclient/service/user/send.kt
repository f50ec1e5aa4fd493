package com.netflix.mediaclient.service.user

/** Selects a profile of the signed-in user. */
interface send {
    fun NetworkError(profileId: String?, pin: String?, callback: UserAgentCallback?)
}
