package com.netflix.nfgsdk.internal.graphql.data.fragment

/**
 * fragment AccountFields on NGPAccount: the account owner and its profiles.
 */
data class AuthFailureError(
    val ownerGuid: String?,
    val profiles: List<NetworkError>?,
) {
    fun NoConnectionError(): String? = ownerGuid
    fun AuthFailureError(): List<NetworkError> = profiles.orEmpty()

    /** One profile: its __typename and the ProfileFields fragment. */
    data class NetworkError(val __typename: String, val eventSender: EventSender)

    companion object {
        const val FRAGMENT_DOCUMENT = "fragment AccountFields on NGPAccount { ownerGuid profiles { __typename ...ProfileFields } } " +
                EventSender.FRAGMENT_DOCUMENT
    }
}
