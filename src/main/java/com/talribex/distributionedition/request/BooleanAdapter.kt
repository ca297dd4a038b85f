/*
 * Reads Gson booleans leniently: a JSON boolean, the text "true" or a value equal to 1 yields
 * true, while null, other values and any read or parse failure yield false instead of throwing.
 */
package com.talribex.distributionedition.request

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class BooleanAdapter : TypeAdapter<Boolean>() {
    override fun write(writer: JsonWriter, value: Boolean?) {
        writer.value(value)
    }

    override fun read(reader: JsonReader): Boolean? {
        return try {
            when(reader.peek()) {
                JsonToken.NULL -> {
                    reader.nextNull()
                    false
                }
                JsonToken.BOOLEAN -> reader.nextBoolean()
                else -> {
                    val value = reader.nextString()
                    if (value == "true") {
                        true
                    } else {
                        // For example "1" gives true and "2" gives false, while "yes" makes toInt
                        // throw and ends as false.
                        value.toInt() == 1
                    }
                }
            }
        } catch (e: Exception) {
            false
        }
    }
}
