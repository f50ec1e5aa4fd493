package com.netflix.mediaclient.service.webclient.model.leafs.game

import com.netflix.mediaclient.servicemgr.interface_.user.UserProfile
import com.netflix.nfgsdk.internal.graphql.data.fragment.AccountFields.ProfileEntry

/**
 * Turns the profiles of a GraphQL account answer into user profiles.
 */
object AccountProfileMapper {
    @JvmStatic
    fun toUserProfiles(profiles: List<ProfileEntry>): List<UserProfile> =
        profiles.map { com.netflix.mediaclient.service.webclient.model.leafs.UserProfileImpl(it.profileFields) }
}
