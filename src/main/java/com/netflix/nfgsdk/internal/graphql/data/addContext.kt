package com.netflix.nfgsdk.internal.graphql.data

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Mutation
import com.apollographql.apollo3.api.json.JsonWriter
import com.netflix.nfgsdk.internal.graphql.data.b.`Platform$ErrorReporter`
import com.netflix.nfgsdk.internal.graphql.data.b.reInit
import com.netflix.nfgsdk.internal.graphql.data.b.logHandledException
import com.netflix.nfgsdk.internal.graphql.data.b.reportOnDiscreteEvent
import com.netflix.nfgsdk.internal.graphql.data.e.GsonAdapter

/**
 * Switches the signed-in account to one of its profiles. The answer is either the profile's
 * gamer ids, access token and ucid, or a failure status with a message.
 */
class addContext(val profileGuid: String, val appBuildId: String) : Mutation<addContext.NoConnectionError> {
    companion object {
        const val OPERATION_ID = ""
        const val OPERATION_NAME = "NgpSwitchProfile"
        const val OPERATION_DOCUMENT = "mutation NgpSwitchProfile(\$profileGuid: String!, \$appBuildId: String!) {" +
                " ngpSwitchProfile(input: {profileGuid: \$profileGuid, appBuildId: \$appBuildId}) { __typename" +
                " ... on NGPSwitchProfileSuccess { profile { gamerProfileId loggingId } token { accessToken } ucid { ucid } }" +
                " ... on NGPSwitchProfileFailure { status message } } }"
    }

    override fun id(): String = OPERATION_ID

    override fun document(): String = OPERATION_DOCUMENT

    override fun name(): String = OPERATION_NAME

    override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) {
        writer.name("profileGuid").value(profileGuid)
        writer.name("appBuildId").value(appBuildId)
    }

    override fun adapter(): Adapter<NoConnectionError> = GsonAdapter(NoConnectionError::class.java)

    override fun rootField(): CompiledField = CompiledField.Builder("data", reportOnDiscreteEvent.AuthFailureError.ParseError()).build()

    data class NoConnectionError(val ngpSwitchProfile: SwitchProfile) : Mutation.Data {
        fun NoConnectionError(): SwitchProfile = ngpSwitchProfile
    }

    /** The fields of both answers; __typename tells which one was given. */
    data class SwitchProfile(
        val __typename: String?,
        val profile: Profile?,
        val token: Token?,
        val ucid: Ucid?,
        val status: reInit?,
        val message: String?,
    ) {
        fun AuthFailureError(): String? = __typename

        fun JSONException(): Success? =
            if (__typename == logHandledException.AuthFailureError.NetworkError().name && profile != null && token != null) {
                Success(profile, token, ucid)
            } else null

        fun ParseError(): Failure? =
            if (__typename == `Platform$ErrorReporter`.ParseError.ParseError().name) Failure(status ?: reInit.UNKNOWN__, message) else null
    }

    class Success(private val profile: Profile, private val token: Token, private val ucid: Ucid?) {
        fun NoConnectionError(): Profile = profile
        fun NetworkError(): Token = token
        fun JSONException(): Ucid? = ucid
    }

    class Failure(private val status: reInit?, private val message: String?) {
        fun JSONException(): reInit? = status
        fun AuthFailureError(): String? = message
    }

    data class Profile(val gamerProfileId: String, val loggingId: String) {
        fun NetworkError(): String = gamerProfileId
        fun AuthFailureError(): String = loggingId
    }

    data class Token(val accessToken: String) {
        fun JSONException(): String = accessToken
    }

    data class Ucid(val ucid: String?) {
        fun JSONException(): String? = ucid
    }
}
