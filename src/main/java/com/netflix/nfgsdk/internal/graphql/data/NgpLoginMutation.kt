/*
 * Defines the sign-in mutation. serializeVariables writes the seven inputs the document declares,
 * and the answer is read through a GsonAdapter into Data. The document asks for __typename, so a
 * reader tells success from failure by that name before using account, or reason and message. The
 * recaptcha input is a nested object whose three fields are written only when present.
 */
package com.netflix.nfgsdk.internal.graphql.data

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Mutation
import com.apollographql.apollo3.api.Optional
import com.apollographql.apollo3.api.json.JsonWriter
import com.netflix.nfgsdk.internal.graphql.data.b.AcquisitionRecaptchaResult
import com.netflix.nfgsdk.internal.graphql.data.b.MutationRootType
import com.netflix.nfgsdk.internal.graphql.data.e.GsonAdapter
import com.netflix.nfgsdk.internal.graphql.data.fragment.AccountFields

/**
 * Signs in with an email, or a phone number with its country, and a password. On success the
 * answer holds the account with its profiles; on failure a reason such as INCORRECT_PASSWORD.
 */
class NgpLoginMutation(
    val userLoginId: String,
    val password: String,
    val countryCode: String?,
    val countryIsoCode: String?,
    val recaptcha: AcquisitionRecaptchaResult,
    val supportedLanguages: List<String>,
    val avatarSize: String?,
) : Mutation<NgpLoginMutation.Data> {
    companion object {
        const val OPERATION_ID = ""
        const val OPERATION_NAME = "NgpLogin"
        /**
         * The AccountFields fragment definition is appended so the spread in the success branch
         * resolves within the same request.
         */
        const val OPERATION_DOCUMENT = "mutation NgpLogin(\$userLoginId: String!, \$password: String!, \$countryCode: String," +
                " \$countryIsoCode: String, \$recaptcha: AcquisitionRecaptchaResult!, \$supportedLanguages: [String!]!," +
                " \$avatarSize: String) { ngpLogin(input: {userLoginId: \$userLoginId, password: \$password," +
                " countryCode: \$countryCode, countryIsoCode: \$countryIsoCode, recaptcha: \$recaptcha," +
                " supportedLanguages: \$supportedLanguages, avatarSize: \$avatarSize}) { __typename" +
                " ... on NGPLoginSuccess { account { __typename ...AccountFields } } ... on NGPLoginFailure { reason message } } } " +
                AccountFields.FRAGMENT_DOCUMENT
    }

    override fun id(): String = OPERATION_ID

    override fun document(): String = OPERATION_DOCUMENT

    override fun name(): String = OPERATION_NAME

    override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) {
        writer.name("userLoginId").value(userLoginId)
        writer.name("password").value(password)
        // Nullable string inputs are sent as explicit JSON nulls rather than left out, so the
        // countryCode, countryIsoCode and avatarSize keys are always present in the variables.
        writer.name("countryCode").apply { if (countryCode == null) nullValue() else value(countryCode) }
        writer.name("countryIsoCode").apply { if (countryIsoCode == null) nullValue() else value(countryIsoCode) }
        // Each recaptcha field is an Optional and is left out when absent, so with all three
        // absent the object is written as {}.
        writer.name("recaptcha").beginObject()
        writeOptional(writer, "token", recaptcha.token)
        writeOptional(writer, "error", recaptcha.error)
        writeOptional(writer, "durationMs", recaptcha.durationMs)
        writer.endObject()
        // Languages go out in list order; an empty list gives [], which still fits the non-null
        // list type the document declares.
        writer.name("supportedLanguages").beginArray()
        supportedLanguages.forEach { writer.value(it) }
        writer.endArray()
        writer.name("avatarSize").apply { if (avatarSize == null) nullValue() else value(avatarSize) }
    }

    /**
     * Absent writes nothing at all, and Present(null) writes the name with null. An Int such as
     * 1500 becomes the JSON number 1500. Any other value is written as its toString text, so a
     * String token goes out unchanged.
     */
    private fun <T> writeOptional(writer: JsonWriter, name: String, value: Optional<T>) {
        if (value is Optional.Present) {
            when (val v = value.value) {
                null -> writer.name(name).nullValue()
                is Int -> writer.name(name).value(v)
                else -> writer.name(name).value(v.toString())
            }
        }
    }

    override fun adapter(): Adapter<Data> = GsonAdapter(Data::class.java)

    /**
     * The root type comes from MutationRootType, whereas the queries here build an object type
     * named Query.
     */
    override fun rootField(): CompiledField = CompiledField.Builder("data", MutationRootType.type()).build()

    data class Data(val ngpLogin: NgpLogin?) : Mutation.Data

    /** account is set for NGPLoginSuccess, reason and message for NGPLoginFailure. */
    data class NgpLogin(
        val __typename: String,
        val account: AccountFields?,
        val reason: String?,
        val message: String?,
    )
}
