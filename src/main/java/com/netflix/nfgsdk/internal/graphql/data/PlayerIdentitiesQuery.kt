/*
 * Defines the player identities query with hand-written adapters instead of a GsonAdapter.
 * serializeVariables writes the id list. DataAdapter reads the one root field as a nullable list
 * of objects, and EntryAdapter parses each object into an Entry of three nullable strings.
 * adapter() wraps DataAdapter in obj(), and each entry is wrapped in obj() inside the list
 * adapter.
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
import com.apollographql.apollo3.api.list
import com.apollographql.apollo3.api.nullable
import com.apollographql.apollo3.api.obj

/**
 * Looks players up by player id: each answer has the id, the handle and a status (OK, NOT_FOUND,
 * UNAVAILABLE).
 */
class PlayerIdentitiesQuery(val playerIds: List<String>) : Query<PlayerIdentitiesQuery.Data> {
    override fun id(): String = ""

    override fun document(): String =
        "query PlayerIdentities(\$playerIds: [String!]!) { playerIdentities(playerIds: \$playerIds) { playerId handle status } }"

    override fun name(): String = "PlayerIdentities"

    override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) {
        writer.name("playerIds")
        // The ids are written as a JSON array of strings in list order, and an empty list sends
        // [].
        StringAdapter.list().toJson(writer, customScalarAdapters, playerIds)
    }

    override fun adapter(): Adapter<Data> = DataAdapter.obj()

    override fun rootField(): CompiledField = CompiledField.Builder("data", ObjectType.Builder("Query").build()).build()

    data class Data(val playerIdentities: List<Entry>?) : Query.Data

    data class Entry(val playerId: String?, val handle: String?, val status: String?)

    private object EntryAdapter : Adapter<Entry> {
        private val names = listOf("playerId", "handle", "status")

        override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): Entry {
            // The array has one slot per entry in names, and a non-negative index from selectName
            // is a position in names, so it always fits. For example, {playerId: "p1", status:
            // "OK"} fills slots 0 and 2 and leaves handle null.
            val values = arrayOfNulls<String>(3)
            while (true) {
                val index = reader.selectName(names)
                if (index < 0) break
                values[index] = NullableStringAdapter.fromJson(reader, customScalarAdapters)
            }
            return Entry(values[0], values[1], values[2])
        }

        override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: Entry) {
            // Values are paired with names by position, so this list must keep the order playerId,
            // handle, status.
            listOf(value.playerId, value.handle, value.status).forEachIndexed { i, v ->
                writer.name(names[i])
                NullableStringAdapter.toJson(writer, customScalarAdapters, v)
            }
        }
    }

    private object DataAdapter : Adapter<Data> {
        /**
         * Built once: obj() wraps each entry between the begin and end of its object, list() reads
         * a JSON array of them, and nullable() turns a null list into null.
         */
        private val list = EntryAdapter.obj().list().nullable()

        override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): Data {
            var entries: List<Entry>? = null
            while (true) {
                // Any result other than 0 ends the loop, so an answer without playerIdentities
                // leaves entries null.
                when (reader.selectName(listOf("playerIdentities"))) {
                    0 -> entries = list.fromJson(reader, customScalarAdapters)
                    else -> break
                }
            }
            return Data(entries)
        }

        override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: Data) {
            writer.name("playerIdentities")
            list.toJson(writer, customScalarAdapters, value.playerIdentities)
        }
    }
}
