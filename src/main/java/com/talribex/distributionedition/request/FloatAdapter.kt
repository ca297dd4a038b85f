/*
 * Reads floats for Gson from JSON numbers or numeric strings, turning null, unparsable text and
 * any read failure into 0.0f instead of an error.
 */
package com.talribex.distributionedition.request

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class FloatAdapter : TypeAdapter<Float>() {
    override fun write(writer: JsonWriter, value: Float?) {
        writer.value(value)
    }

    override fun read(reader: JsonReader): Float? {
        return try {
            when(reader.peek()) {
                JsonToken.NULL -> {
                    reader.nextNull()
                    0.toFloat()
                }
                // Numbers are read at double precision and then narrowed, so a value beyond float
                // range becomes infinity.
                JsonToken.NUMBER -> reader.nextDouble().toFloat()
                else -> {
                    val value = reader.nextString()
                    value.toFloat()
                }
            }
        } catch (e: Exception) {
            0.toFloat()
        }
    }
}
