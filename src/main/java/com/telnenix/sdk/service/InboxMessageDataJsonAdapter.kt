package com.telnenix.sdk.service

import com.telnenix.sdk.models.InboxMessageData
import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class InboxMessageDataJsonAdapter : JsonDeserializer<InboxMessageData>,
    JsonSerializer<InboxMessageData> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): InboxMessageData {
        val inboxMessageData = if (json.isJsonObject) {
            val jsonObject = json.asJsonObject
            // A fresh Gson is used rather than context, because context.deserialize for this type
            // would route back into this adapter and recurse.
            Gson().fromJson(jsonObject, InboxMessageData::class.java)
        } else {
            // Non-object input is taken as a primitive holding the JSON text itself;
            // asJsonPrimitive throws on arrays or null.
            val gsonString = json.asJsonPrimitive
            val jsonObject = gsonString.asString
            Gson().fromJson(jsonObject, InboxMessageData::class.java)
        }

        //Make sure that message and message title is not null
        inboxMessageData.title = inboxMessageData.title ?: inboxMessageData.defaultTitle
        inboxMessageData.message = inboxMessageData.message ?: inboxMessageData.defaultMessage

        return inboxMessageData
    }

    override fun serialize(
        src: InboxMessageData?,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        // A fresh Gson is used rather than context, because context.serialize for this type would
        // route back into this adapter and recurse. Output is a plain JSON object even when the
        // input was a string.
        return Gson().toJsonTree(src)
    }

}
