/*
 * Describes the SetHandle mutation to Apollo: the document text, the operation name, how the
 * single handle variable is written and which adapter reads the answer. The request side uses
 * document(), name() and serializeVariables(). The response side uses adapter(), which reads the
 * setHandle field into Data.
 */
package com.netflix.nfgsdk.internal.graphql.data

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Mutation
import com.apollographql.apollo3.api.ObjectType
import com.apollographql.apollo3.api.StringAdapter
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.obj
import com.netflix.nfgsdk.internal.graphql.data.fragment.AlertFields

/**
 * Saves a game handle on the caller's profile.
 */
class SetHandleMutation(val handle: String) : Mutation<SetHandleMutation.Data> {
    companion object {
        const val OPERATION_ID = ""
        const val OPERATION_NAME = "SetHandle"
        /**
         * AlertFields.DOCUMENT is appended because the mutation spreads ...AlertFields, and a
         * GraphQL document must define every fragment it spreads.
         */
        const val OPERATION_DOCUMENT = "mutation SetHandle(\$handle: String!) { " +
                "setHandle(handle: \$handle) { status handle alert { ...AlertFields } } } " +
                AlertFields.DOCUMENT
    }

    override fun id(): String = OPERATION_ID

    override fun document(): String = OPERATION_DOCUMENT

    override fun name(): String = OPERATION_NAME

    /**
     * Only the variable's name and value are written here; the caller opens and closes the
     * enclosing variables object.
     */
    override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) {
        writer.name("handle")
        StringAdapter.toJson(writer, customScalarAdapters, handle)
    }

    /**
     * HandleResults gets the field name, the Data constructor and a getter for setHandle, and
     * obj() adds the braces of the data object around those fields.
     */
    override fun adapter(): Adapter<Data> = HandleResults.dataAdapter("setHandle", ::Data) { it.setHandle }.obj()

    override fun rootField(): CompiledField = CompiledField.Builder("data", ObjectType.Builder("Mutation").build()).build()

    data class Data(val setHandle: HandleResult?) : Mutation.Data
}
