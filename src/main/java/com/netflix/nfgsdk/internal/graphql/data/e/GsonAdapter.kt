package com.netflix.nfgsdk.internal.graphql.data.e

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.AnyAdapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonObject
import com.google.gson.JsonSerializer
import com.netflix.nfgsdk.internal.graphql.data.fragment.AccountFields
import com.netflix.nfgsdk.internal.graphql.data.fragment.ProfileFields

/**
 * Response adapter for the operations whose data classes name their properties after the
 * response fields: the JSON object is read as is and mapped onto the class (and back).
 */
class GsonAdapter<T>(private val type: Class<T>) : Adapter<T> {
    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): T =
        gson.fromJson(gson.toJsonTree(AnyAdapter.fromJson(reader, customScalarAdapters)), type)

    override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: T) {
        AnyAdapter.toJson(writer, customScalarAdapters, gson.fromJson(gson.toJson(value), Map::class.java))
    }

    companion object {
        /** A profile entry carries the profile fragment's fields inline, next to its __typename. */
        @JvmField
        val gson: Gson = GsonBuilder()
            .registerTypeAdapter(AccountFields.ProfileEntry::class.java, JsonDeserializer { json, _, ctx ->
                val obj = json.asJsonObject
                AccountFields.ProfileEntry(
                    obj.get("__typename")?.takeUnless { it.isJsonNull }?.asString ?: "NGPProfile",
                    ctx.deserialize<ProfileFields>(obj, ProfileFields::class.java)
                )
            })
            .registerTypeAdapter(AccountFields.ProfileEntry::class.java, JsonSerializer<AccountFields.ProfileEntry> { src, _, ctx ->
                (ctx.serialize(src.profileFields) as JsonObject).apply { addProperty("__typename", src.__typename) }
            })
            .create()
    }
}
