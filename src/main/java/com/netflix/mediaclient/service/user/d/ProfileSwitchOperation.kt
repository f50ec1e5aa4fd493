package com.netflix.mediaclient.service.user.d

import com.netflix.mediaclient.android.app.Status

/**
 * One profile switch, sent with [ProfileSwitchRequest]. The PIN goes with the MSL switch data the
 * user agent prepares; the result comes back through [ProfileSwitchDoneListener].
 */
class ProfileSwitchOperation(
    profileId: String,
    pin: String?,
    graphQLRepository: com.netflix.nfgsdk.internal.graphql.c.GraphQlRepository,
    private val callback: ProfileSwitchDoneListener,
) {
    fun interface ProfileSwitchDoneListener {
        fun onProfileSwitchDone(status: Status, response: ProfileData?, eacmSessionId: String?)
    }

    /** The switched-to profile's gamer data; toString keeps the token out. */
    class ProfileData internal constructor(private val info: ProfileSwitchRequest.ProfileInfo) {
        fun getGamerProfileId(): String = info.gamerProfileId
        fun getLoggingId(): String = info.loggingId
        fun getAccessToken(): String = info.accessToken
        fun getUcid(): String? = info.ucid
        override fun toString(): String = info.toString()
    }

    private val switchRequest = ProfileSwitchRequest(profileId, null, graphQLRepository,
        object : ProfileSwitchRequest.ProfileSwitchCallback {
            override fun onProfileSwitchRequestDone(status: Status, userInfo: ProfileSwitchRequest.ProfileInfo?, eacmSessionId: String?) {
                callback.onProfileSwitchDone(status, userInfo?.let { ProfileData(it) }, eacmSessionId)
            }
        })

    fun execute() {
        switchRequest.switchProfile()
    }
}
