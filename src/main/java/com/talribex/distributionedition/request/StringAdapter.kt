/*
 * Gson adapter that never yields null for a String: JSON null and unreadable values become an
 * empty string, and writing passes values through.
 */
package com.talribex.distributionedition.request

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class StringAdapter : TypeAdapter<String>() {
    override fun read(reader: JsonReader): String? {
        return try {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                ""
            } else {
                // A JSON number is returned as its text.
                reader.nextString()
            }
        } catch (e: Exception) {
            // An object or array is skipped, so the reader stays on the next field.
            reader.skipValue()
            ""
        }

    }

    override fun write(writer: JsonWriter, value: String?) {
        writer.value(value)
    }
}
