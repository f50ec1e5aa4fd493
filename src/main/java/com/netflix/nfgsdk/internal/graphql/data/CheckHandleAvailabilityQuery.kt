/*
 * Defines the handle-availability query and the adapters that turn its JSON answer into a
 * HandleResult. The query writes its one variable, handle, and hands its root data to
 * HandleResults.dataAdapter. That adapter reads the single root field and passes the object inside
 * to a shared result adapter. The shared adapter reads status, handle and alert, and passes alert
 * to the AlertFields fragment's adapter. dataAdapter is generic, so another operation whose one
 * root field holds the same result shape can reuse it by giving its own field name, constructor
 * and getter.
 */
package com.netflix.nfgsdk.internal.graphql.data

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.NullableStringAdapter
import com.apollographql.apollo3.api.ObjectType
import com.apollographql.apollo3.api.Query
import com.apollographql.apollo3.api.StringAdapter
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.nullable
import com.apollographql.apollo3.api.obj
import com.netflix.nfgsdk.internal.graphql.data.fragment.AlertFields

/**
 * Asks whether a game handle is free for the caller's profile.
 */
class CheckHandleAvailabilityQuery(val handle: String) : Query<CheckHandleAvailabilityQuery.Data> {
    companion object {
        const val OPERATION_ID = ""
        const val OPERATION_NAME = "CheckHandleAvailability"
        /**
         * The fragment's own document is appended after the query text, so the ...AlertFields
         * spread in the selection has its definition sent in the same request.
         */
        const val OPERATION_DOCUMENT = "query CheckHandleAvailability(\$handle: String!) { " +
                "checkHandleAvailability(handle: \$handle) { status alert { ...AlertFields } } } " +
                AlertFields.DOCUMENT
    }

    override fun id(): String = OPERATION_ID

    override fun document(): String = OPERATION_DOCUMENT

    override fun name(): String = OPERATION_NAME

    override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) {
        writer.name("handle")
        // handle is declared String! in the document and is non-null here, so the non-null
        // StringAdapter matches it.
        StringAdapter.toJson(writer, customScalarAdapters, handle)
    }

    /**
     * obj() wraps the data adapter so that it runs between the begin and end of the data object;
     * the read lambda lets toJson pull the result back out of Data.
     */
    override fun adapter(): Adapter<Data> = HandleResults.dataAdapter("checkHandleAvailability", ::Data) { it.checkHandleAvailability }.obj()

    override fun rootField(): CompiledField = CompiledField.Builder("data", ObjectType.Builder("Query").build()).build()

    data class Data(val checkHandleAvailability: HandleResult?) : Query.Data
}

/**
 * The answer of a handle operation: a status name (OK, UNAVAILABLE, MODERATION, VALIDATION), the
 * saved handle (set only), and an alert for a refusal.
 */
data class HandleResult(val status: String?, val handle: String?, val alert: AlertFields?)

internal object HandleResults {
    /**
     * Positions in this list are the indices selectName returns and the when branches below test,
     * so reordering it without the branches would store fields in the wrong variables.
     */
    private val names = listOf("status", "handle", "alert")

    private val resultAdapter = object : Adapter<HandleResult> {
        override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): HandleResult {
            var status: String? = null
            var handle: String? = null
            var alert: AlertFields? = null
            // Each matched field is stored by its index, and the first index outside 0..2 ends the
            // loop, so any of the three fields missing from the answer stays null.
            while (true) {
                when (reader.selectName(names)) {
                    0 -> status = NullableStringAdapter.fromJson(reader, customScalarAdapters)
                    1 -> handle = NullableStringAdapter.fromJson(reader, customScalarAdapters)
                    // nullable() turns a JSON null alert into null instead of handing it to the
                    // fragment adapter.
                    2 -> alert = AlertFields.ADAPTER.obj().nullable().fromJson(reader, customScalarAdapters)
                    else -> break
                }
            }
            return HandleResult(status, handle, alert)
        }

        override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: HandleResult) {
            // All three names are written even when a value is null, so a null status or handle
            // goes out as an explicit JSON null.
            writer.name("status")
            NullableStringAdapter.toJson(writer, customScalarAdapters, value.status)
            writer.name("handle")
            NullableStringAdapter.toJson(writer, customScalarAdapters, value.handle)
            writer.name("alert")
            AlertFields.ADAPTER.obj().nullable().toJson(writer, customScalarAdapters, value.alert)
        }
    }

    /** Adapter of an operation's data whose one root field [field] holds a [HandleResult]. */
    fun <D> dataAdapter(field: String, create: (HandleResult?) -> D, read: (D) -> HandleResult?): Adapter<D> =
        object : Adapter<D> {
            private val names = listOf(field)

            override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): D {
                var result: HandleResult? = null
                // If the field name repeats, it is read again and the later value wins; if the
                // root field is absent, create receives null.
                while (reader.selectName(names) == 0) {
                    result = resultAdapter.obj().nullable().fromJson(reader, customScalarAdapters)
                }
                return create(result)
            }

            override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: D) {
                writer.name(field)
                resultAdapter.obj().nullable().toJson(writer, customScalarAdapters, read(value))
            }
        }
}
