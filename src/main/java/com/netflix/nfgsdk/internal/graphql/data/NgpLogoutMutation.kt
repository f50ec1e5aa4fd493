/*
 * Defines the NgpLogout GraphQL mutation for the Apollo Kotlin client. The companion holds the
 * operation name and query text, which the overrides return to Apollo. The response is parsed
 * through the adapter into Data, and rootField supplies the matching compiled selection tree.
 * Data.ngpLogout holds the returned __typename and the fields of the success or failure fragment.
 */
package com.netflix.nfgsdk.internal.graphql.data

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Mutation
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.obj
import com.netflix.nfgsdk.internal.graphql.data.a.NgpLogoutSelections
import com.netflix.nfgsdk.internal.graphql.data.b.MutationRootType
import com.netflix.nfgsdk.internal.graphql.data.e.NgpLogoutAdapters

class NgpLogoutMutation : Mutation<NgpLogoutMutation.Data> {
    companion object {
        const val OPERATION_ID = ""
        const val OPERATION_NAME = "NgpLogout"
        /**
         * Each inline fragment requests __typename again, and its fields map onto
         * OnNGPLogoutSuccess or OnNGPLogoutFailure.
         */
        const val OPERATION_DOCUMENT = "mutation NgpLogout { " +
                "ngpLogout { __typename ... on NGPLogoutSuccess {" +
                " __typename message } ... on NGPLogoutFailure {" +
                " __typename reason } } }"
    }

    override fun id(): String = OPERATION_ID

    override fun document(): String = OPERATION_DOCUMENT

    override fun name(): String = OPERATION_NAME

    /**
     * The document declares no variables, so nothing is written here.
     */
    override fun serializeVariables(
        writer: JsonWriter,
        customScalarAdapters: CustomScalarAdapters,
    ) {
    }

    /**
     * obj() wraps the data adapter so the response is read and written as a JSON object.
     */
    override fun adapter(): Adapter<Data> = NgpLogoutAdapters.ResponseAdapters.NgpLogoutDataAdapter.obj()

    data class Data(
        val ngpLogout: NgpLogout?,
    ) : Mutation.Data

    /**
     * Both fragment properties are nullable because a fragment's fields come back only when the
     * result has that fragment's type.
     */
    data class NgpLogout(
        val __typename: String,
        val onNGPLogoutSuccess: OnNGPLogoutSuccess?,
        val onNGPLogoutFailure: OnNGPLogoutFailure?,
    )

    data class OnNGPLogoutSuccess(
        val __typename: String,
        val message: String,
    )

    data class OnNGPLogoutFailure(
        val __typename: String,
        val reason: String,
    )

    /**
     * The field is rooted at the mutation type and uses the NgpLogout selections, so it describes
     * the same shape as the query text.
     */
    override fun rootField(): CompiledField {
        return CompiledField.Builder("data", MutationRootType.type())
            .selections(NgpLogoutSelections.selections())
            .build()
    }
}
