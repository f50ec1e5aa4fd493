package com.netflix.nfgsdk.internal.graphql.data.fragment

/**
 * fragment AccountFields on NGPAccount: the account owner and its profiles.
 */
data class AccountFields(
    val ownerGuid: String?,
    val profiles: List<ProfileEntry>?,
) {
    fun profilesOrEmpty(): List<ProfileEntry> = profiles.orEmpty()

    /** One profile: its __typename and the ProfileFields fragment. */
    data class ProfileEntry(val __typename: String, val profileFields: ProfileFields)

    companion object {
        const val FRAGMENT_DOCUMENT = "fragment AccountFields on NGPAccount { ownerGuid profiles { __typename ...ProfileFields } } " +
                ProfileFields.FRAGMENT_DOCUMENT
    }
}
