/*
 * Defines the login configuration query, which takes no variables and reads its answer through a
 * GsonAdapter bound to Data. The document selects two root fields, ngpLoginConfiguration and
 * countries, and each maps to one property of Data.
 */
package com.netflix.nfgsdk.internal.graphql.data

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.ObjectType
import com.apollographql.apollo3.api.Query
import com.apollographql.apollo3.api.json.JsonWriter
import com.netflix.nfgsdk.internal.graphql.data.e.GsonAdapter

/**
 * The login configuration: the reCAPTCHA settings and the countries offered for phone login.
 */
class NgpLoginConfigurationQuery : Query<NgpLoginConfigurationQuery.Data> {
    companion object {
        const val OPERATION_ID = ""
        const val OPERATION_NAME = "NgpLoginConfiguration"
        /**
         * countries sits outside the closing brace of ngpLoginConfiguration, so it is a root field
         * of its own; this is why Data holds it beside ngpLoginConfiguration rather than inside
         * LoginConfiguration.
         */
        const val OPERATION_DOCUMENT = "query NgpLoginConfiguration { ngpLoginConfiguration { recaptcha { siteKey timeoutMs } }" +
                " countries { isoCode name phoneCode { code } } }"
    }

    override fun id(): String = OPERATION_ID

    override fun document(): String = OPERATION_DOCUMENT

    override fun name(): String = OPERATION_NAME

    /**
     * Left empty because the document declares no variables.
     */
    override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) {
    }

    override fun adapter(): Adapter<Data> = GsonAdapter(Data::class.java)

    override fun rootField(): CompiledField = CompiledField.Builder("data", ObjectType.Builder("Query").build()).build()

    data class Data(
        val ngpLoginConfiguration: LoginConfiguration?,
        val countries: List<LoginCountry>?,
    ) : Query.Data {
    }

    data class LoginConfiguration(val recaptcha: Recaptcha?)

    /** A missing timeout reads as the longest one allowed, 3000 ms. */
    data class Recaptcha(val siteKey: String?, val timeoutMs: Int?) {
        /**
         * Only null is replaced: a missing timeoutMs gives 3000, while an explicit 0 stays 0.
         */
        fun timeoutMsOrDefault(): Int = timeoutMs ?: 3000
    }

    /** A country for phone login. */
    data class LoginCountry(val isoCode: String?, val name: String?, val phoneCode: PhoneCode?)

    data class PhoneCode(val code: String?)
}
