/*
 * Reads doubles for Gson from JSON numbers or numeric strings, turning null, unparsable text and
 * any read failure into 0.0 instead of an error.
 */
package com.talribex.distributionedition.request

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class DoubleAdapter : TypeAdapter<Double>() {
    override fun write(writer: JsonWriter, value: Double?) {
        writer.value(value)
    }

    override fun read(reader: JsonReader): Double? {
        return try {
            when(reader.peek()) {
                JsonToken.NULL -> {
                    reader.nextNull()
                    0.toDouble()
                }
                JsonToken.NUMBER -> reader.nextDouble()
                else -> {
                    val value = reader.nextString()
                    value.toDouble()
                }
            }
        } catch (e: Exception) {
            0.toDouble()
        }
    }
}
