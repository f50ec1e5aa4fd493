/*
 * Defines the profiles query. It has no variables and one root field, ngpAccount, selected through
 * the AccountFields fragment. The answer is read by a GsonAdapter into Data.
 */
package com.netflix.nfgsdk.internal.graphql.data

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.ObjectType
import com.apollographql.apollo3.api.Query
import com.apollographql.apollo3.api.json.JsonWriter
import com.netflix.nfgsdk.internal.graphql.data.e.GsonAdapter
import com.netflix.nfgsdk.internal.graphql.data.fragment.AccountFields

/**
 * The signed-in account with all its profiles.
 */
class NgpProfilesQuery : Query<NgpProfilesQuery.Data> {
    companion object {
        const val OPERATION_ID = ""
        const val OPERATION_NAME = "NgpProfiles"
        /**
         * The fragment definition is appended so that the ...AccountFields spread can be resolved
         * in the same request.
         */
        const val OPERATION_DOCUMENT = "query NgpProfiles { ngpAccount { __typename ...AccountFields } } " +
                AccountFields.FRAGMENT_DOCUMENT
    }

    override fun id(): String = OPERATION_ID

    override fun document(): String = OPERATION_DOCUMENT

    override fun name(): String = OPERATION_NAME

    /**
     * Empty because the document declares no variables.
     */
    override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) {
    }

    override fun adapter(): Adapter<Data> = GsonAdapter(Data::class.java)

    override fun rootField(): CompiledField = CompiledField.Builder("data", ObjectType.Builder("Query").build()).build()

    /**
     * ngpAccount is declared nullable, so code reading Data has to handle an answer that carries
     * no account.
     */
    data class Data(val ngpAccount: AccountFields?) : Query.Data
}
