package com.netflix.mediaclient.service.webclient.model.leafs.game

import com.netflix.mediaclient.servicemgr.interface_.user.UserProfile
import com.netflix.nfgsdk.internal.graphql.data.fragment.AuthFailureError.NetworkError

/**
 * Turns the profiles of a GraphQL account answer into user profiles.
 */
object AccountProfileMapper {
    @JvmStatic
    fun toUserProfiles(profiles: List<NetworkError>): List<UserProfile> =
        profiles.map { com.netflix.mediaclient.service.webclient.model.leafs.UserProfileImpl(it.eventSender) }
}
