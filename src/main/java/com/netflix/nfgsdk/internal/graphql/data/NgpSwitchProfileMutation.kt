/*
 * Defines the switch-profile mutation and the helpers that split its answer by __typename. Both
 * result shapes are read through a GsonAdapter into one SwitchProfile. asSuccess and asFailure
 * then compare __typename with the schema type names and wrap the matching fields in Success or
 * Failure.
 */
package com.netflix.nfgsdk.internal.graphql.data

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Mutation
import com.apollographql.apollo3.api.json.JsonWriter
import com.netflix.nfgsdk.internal.graphql.data.b.NgpSwitchProfileFailureType
import com.netflix.nfgsdk.internal.graphql.data.b.SwitchProfileFailureStatus
import com.netflix.nfgsdk.internal.graphql.data.b.NgpSwitchProfileSuccessType
import com.netflix.nfgsdk.internal.graphql.data.b.MutationRootType
import com.netflix.nfgsdk.internal.graphql.data.e.GsonAdapter

/**
 * Switches the signed-in account to one of its profiles. The answer is either the profile's
 * gamer ids, access token and ucid, or a failure status with a message.
 */
class NgpSwitchProfileMutation(val profileGuid: String, val appBuildId: String) : Mutation<NgpSwitchProfileMutation.SwitchProfileData> {
    companion object {
        const val OPERATION_ID = ""
        const val OPERATION_NAME = "NgpSwitchProfile"
        /**
         * The success and failure fragments are selected together, so the fields of whichever
         * branch was not returned stay null in SwitchProfile.
         */
        const val OPERATION_DOCUMENT = "mutation NgpSwitchProfile(\$profileGuid: String!, \$appBuildId: String!) {" +
                " ngpSwitchProfile(input: {profileGuid: \$profileGuid, appBuildId: \$appBuildId}) { __typename" +
                " ... on NGPSwitchProfileSuccess { profile { gamerProfileId loggingId } token { accessToken } ucid { ucid } }" +
                " ... on NGPSwitchProfileFailure { status message } } }"
    }

    override fun id(): String = OPERATION_ID

    override fun document(): String = OPERATION_DOCUMENT

    override fun name(): String = OPERATION_NAME

    override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) {
        // Both inputs are non-null String! in the document and are written as plain string values.
        writer.name("profileGuid").value(profileGuid)
        writer.name("appBuildId").value(appBuildId)
    }

    override fun adapter(): Adapter<SwitchProfileData> = GsonAdapter(SwitchProfileData::class.java)

    override fun rootField(): CompiledField = CompiledField.Builder("data", MutationRootType.type()).build()

    data class SwitchProfileData(val ngpSwitchProfile: SwitchProfile) : Mutation.Data {
    }

    /** The fields of both answers; __typename tells which one was given. */
    data class SwitchProfile(
        val __typename: String?,
        val profile: Profile?,
        val token: Token?,
        val ucid: Ucid?,
        val status: SwitchProfileFailureStatus?,
        val message: String?,
    ) {

        /**
         * Gives a Success only when the type name matches and both profile and token are set; ucid
         * may still be null. For example, a success type with a missing token gives null here, and
         * asFailure also gives null, so a caller can get neither.
         */
        fun asSuccess(): Success? =
            if (__typename == NgpSwitchProfileSuccessType.type().name && profile != null && token != null) {
                Success(profile, token, ucid)
            } else null

        /**
         * A failure without a status maps to UNKNOWN__, so a Failure built here never carries a
         * null status.
         */
        fun asFailure(): Failure? =
            if (__typename == NgpSwitchProfileFailureType.type().name) Failure(status ?: SwitchProfileFailureStatus.UNKNOWN__, message) else null
    }

    class Success(private val profile: Profile, private val token: Token, private val ucid: Ucid?) {
        fun profile(): Profile = profile
        fun token(): Token = token
        fun ucid(): Ucid? = ucid
    }

    class Failure(private val status: SwitchProfileFailureStatus?, private val message: String?) {
        fun status(): SwitchProfileFailureStatus? = status
        fun message(): String? = message
    }

    data class Profile(val gamerProfileId: String, val loggingId: String)

    data class Token(val accessToken: String)

    data class Ucid(val ucid: String?)
}
