/*
 * Holds the AlertFields fragment: a title and a message as localized text, an error code string, a
 * confirm button label and __typename, all nullable. ADAPTER reads and writes the five fields by
 * name, matching them against a fixed list. The nested Text, LocalizedText and Cta objects go
 * through three small adapters built by singleField, each wrapped with obj().nullable() at the
 * point of use. DOCUMENT carries the fragment text that SetHandleMutation appends to its query.
 */
package com.netflix.nfgsdk.internal.graphql.data.fragment

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Fragment
import com.apollographql.apollo3.api.NullableStringAdapter
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.nullable
import com.apollographql.apollo3.api.obj

/**
 * A server alert: dialog title, message, error code and confirm button label.
 *
 * fragment AlertFields on Alert { title { localized { value } } message { localized { value } }
 * errorCode cta { label { localized { value } } } }
 */
data class AlertFields(
    private val title: Text?,
    private val message: Text?,
    private val errorCode: String?,
    private val cta: Cta?,
    private val __typename: String?,
) : Fragment.Data {
    /** The title. */
    fun title(): Text? = title

    /** The message. */
    fun message(): Text? = message

    /** The numeric error code, as sent. */
    fun errorCode(): String? = errorCode

    /** The confirm button. */
    fun cta(): Cta? = cta

    /**
     * Title, message and the button label all share this shape, an object holding one localized
     * text.
     */
    data class Text(private val localized: LocalizedText?) {
        fun localized(): LocalizedText? = localized
    }

    data class LocalizedText(private val value: String?) {
        fun value(): String? = value
    }

    data class Cta(private val label: Text?) {
        fun label(): Text? = label
    }

    companion object {
        /**
         * The trailing __typename matches the fifth name that ADAPTER reads.
         */
        const val SELECTION = "title { localized { value } } message { localized { value } } errorCode " +
                "cta { label { localized { value } } } __typename"
        const val DOCUMENT = "fragment AlertFields on Alert { $SELECTION }"

        val ADAPTER: Adapter<AlertFields> = object : Adapter<AlertFields> {
            // The list order fixes the index selectName returns: 0 for title, 1 for message, 2 for
            // errorCode, 3 for cta and 4 for __typename.
            private val names = listOf("title", "message", "errorCode", "cta", "__typename")

            override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): AlertFields {
                var title: Text? = null
                var message: Text? = null
                var errorCode: String? = null
                var cta: Cta? = null
                var typename: String? = null
                // The else branch leaves the loop once selectName returns anything outside 0..4;
                // if a name repeats, the later value wins.
                while (true) {
                    when (reader.selectName(names)) {
                        // A new obj().nullable() wrapper is built on each read; it consumes the
                        // object braces or a JSON null.
                        0 -> title = TEXT.obj().nullable().fromJson(reader, customScalarAdapters)
                        1 -> message = TEXT.obj().nullable().fromJson(reader, customScalarAdapters)
                        2 -> errorCode = NullableStringAdapter.fromJson(reader, customScalarAdapters)
                        3 -> cta = CTA.obj().nullable().fromJson(reader, customScalarAdapters)
                        4 -> typename = NullableStringAdapter.fromJson(reader, customScalarAdapters)
                        else -> break
                    }
                }
                // Any field that never appeared stays null in the result.
                return AlertFields(title, message, errorCode, cta, typename)
            }

            // All five names are always written, and null values are written as JSON null.
            override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: AlertFields) {
                writer.name("title")
                TEXT.obj().nullable().toJson(writer, customScalarAdapters, value.title)
                writer.name("message")
                TEXT.obj().nullable().toJson(writer, customScalarAdapters, value.message)
                writer.name("errorCode")
                NullableStringAdapter.toJson(writer, customScalarAdapters, value.errorCode)
                writer.name("cta")
                CTA.obj().nullable().toJson(writer, customScalarAdapters, value.cta)
                writer.name("__typename")
                NullableStringAdapter.toJson(writer, customScalarAdapters, value.__typename)
            }
        }

        private val LOCALIZED: Adapter<LocalizedText> = singleField("value", NullableStringAdapter,
            { LocalizedText(it) }, { it.value() })

        /**
         * TEXT is declared after LOCALIZED, and CTA after TEXT, because each one uses the previous
         * adapter while the companion initializes; moving one above its dependency would use it
         * before it is set. ADAPTER uses TEXT and CTA only inside its methods, so its position
         * does not matter.
         */
        private val TEXT: Adapter<Text> = singleField("localized", LOCALIZED.obj().nullable(),
            { Text(it) }, { it.localized() })

        private val CTA: Adapter<Cta> = singleField("label", TEXT.obj().nullable(),
            { Cta(it) }, { it.label() })

        /** Adapter of the fields of an object with one selected field [name]; obj() adds the braces. */
        private fun <T, F> singleField(
            name: String,
            field: Adapter<F>,
            create: (F) -> T,
            read: (T) -> F,
        ): Adapter<T> = object : Adapter<T> {
            // With a one-entry list, selectName returns 0 only for this field's name.
            private val names = listOf(name)

            // For example, {"localized":{"value":"Hi"}} read through TEXT gives
            // Text(LocalizedText("Hi")), and an empty object gives Text(null) because value stays
            // null.
            override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): T {
                var value: F? = null
                while (reader.selectName(names) == 0) {
                    value = field.fromJson(reader, customScalarAdapters)
                }
                // The cast lets null through when the field was absent; every caller here passes
                // an adapter of a nullable type.
                @Suppress("UNCHECKED_CAST")
                return create(value as F)
            }

            // Writes the single field name and the value taken from the object by read.
            override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: T) {
                writer.name(name)
                field.toJson(writer, customScalarAdapters, read(value))
            }
        }
    }
}
