/*
 * Reads and writes the response of the NgpLogout mutation. NgpLogoutDataAdapter walks the fields
 * of the data object and hands ngpLogout to NgpLogoutResultAdapter, wrapped so that braces and
 * JSON null are handled outside it. The result adapter collects __typename, message and reason in
 * any order. It then builds the success or failure part only when the typename names that member
 * and the matching field was present, and writes the same shape back out.
 */
package com.netflix.nfgsdk.internal.graphql.data.e

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.NullableStringAdapter
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.nullable
import com.apollographql.apollo3.api.obj
import com.netflix.nfgsdk.internal.graphql.data.NgpLogoutMutation

/** Response adapters of the NgpLogout mutation. */
object NgpLogoutAdapters {
    object ResponseAdapters {
        /** `{ ngpLogout }`, inside the object ObjectAdapter opens. */
        object NgpLogoutDataAdapter : Adapter<NgpLogoutMutation.Data> {
            /**
             * Built once per object: obj() opens and closes the JSON object around the result
             * fields, and nullable() lets a JSON null come back as null.
             */
            private val ngpLogoutAdapter = NgpLogoutResultAdapter.obj().nullable()

            override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): NgpLogoutMutation.Data {
                var ngpLogout: NgpLogoutMutation.NgpLogout? = null
                // Loops to the end of the data object and skips unknown names, so extra fields do
                // not stop parsing; if ngpLogout is absent, Data holds null.
                while (reader.hasNext()) {
                    // If a name repeats, the later value replaces the earlier one.
                    if (reader.nextName() == "ngpLogout") ngpLogout = ngpLogoutAdapter.fromJson(reader, customScalarAdapters) else reader.skipValue()
                }
                return NgpLogoutMutation.Data(ngpLogout)
            }

            /**
             * Writes only the name and value; the braces of the data object come from the wrapper
             * used around this adapter.
             */
            override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: NgpLogoutMutation.Data) {
                writer.name("ngpLogout")
                ngpLogoutAdapter.toJson(writer, customScalarAdapters, value.ngpLogout)
            }
        }

        /** The result union: `__typename` plus the fields of the member it names. */
        object NgpLogoutResultAdapter : Adapter<NgpLogoutMutation.NgpLogout> {
            override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): NgpLogoutMutation.NgpLogout {
                var typename: String? = null
                var message: String? = null
                var reason: String? = null
                // Fields are read in whatever order they arrive, because __typename may come after
                // the member's own field.
                while (reader.hasNext()) {
                    when (reader.nextName()) {
                        "__typename" -> typename = NullableStringAdapter.fromJson(reader, customScalarAdapters)
                        "message" -> message = NullableStringAdapter.fromJson(reader, customScalarAdapters)
                        "reason" -> reason = NullableStringAdapter.fromJson(reader, customScalarAdapters)
                        else -> reader.skipValue()
                    }
                }
                // checkNotNull throws IllegalStateException when __typename is missing or null,
                // and that failure ends parsing.
                val type = checkNotNull(typename) { "ngpLogout has no __typename" }
                // For example, {"__typename":"NGPLogoutFailure","reason":"r"} gives a null success
                // part and a failure part with reason "r". A success typename without a message
                // gives two null parts, and an unknown typename keeps its name with both parts
                // null.
                return NgpLogoutMutation.NgpLogout(
                    type,
                    if (type == "NGPLogoutSuccess" && message != null) NgpLogoutMutation.OnNGPLogoutSuccess(type, message) else null,
                    if (type == "NGPLogoutFailure" && reason != null) NgpLogoutMutation.OnNGPLogoutFailure(type, reason) else null,
                )
            }

            /**
             * Writes __typename first, then the field of each part that is not null; a value with
             * neither part writes only __typename.
             */
            override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: NgpLogoutMutation.NgpLogout) {
                writer.name("__typename").value(value.__typename)
                value.onNGPLogoutSuccess?.let { writer.name("message").value(it.message) }
                value.onNGPLogoutFailure?.let { writer.name("reason").value(it.reason) }
            }
        }
    }
}
