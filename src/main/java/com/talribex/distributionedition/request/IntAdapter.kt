/*
 * Reads ints for Gson from JSON numbers or numeric strings, yielding 0 for null, text that is not
 * a whole number and any read failure instead of throwing.
 */
package com.talribex.distributionedition.request

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class IntAdapter : TypeAdapter<Int>() {
    override fun write(writer: JsonWriter, value: Int?) {
        writer.value(value)
    }

    override fun read(reader: JsonReader): Int? {
        return try {
            when(reader.peek()) {
                JsonToken.NULL -> {
                    reader.nextNull()
                    0
                }
                // Read as a string so the number is consumed even when it is no whole Int.
                JsonToken.NUMBER -> reader.nextString().toBigDecimal().intValueExact()
                else -> {
                    val value = reader.nextString()
                    value.toInt()
                }
            }
        } catch (e: Exception) {
            // Also reached for numbers with a fraction or beyond Int range, such as 3.7 or
            // 3000000000.
            0
        }
    }
}
