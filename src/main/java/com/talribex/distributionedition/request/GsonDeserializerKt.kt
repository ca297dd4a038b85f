/*
 * Defines the shared lenient Gson instance whose factory hands Float, Double, Int, Boolean and
 * String to this package's adapters, so those scalar fields are read by them instead of by Gson's
 * own adapters.
 */
@file:JvmName("GsonDeserializerKt")

package com.talribex.distributionedition.request

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken

val gson = GsonBuilder().setLenient()
    .registerTypeAdapterFactory(object: TypeAdapterFactory {
        // Matches only on the raw class; each match returns a fresh adapter, and null for any
        // other type tells Gson to try its other factories.
        override fun <T : Any?> create(gson: Gson?, type: TypeToken<T>?): TypeAdapter<T>? {
            val rawType = type?.rawType
            @Suppress("UNCHECKED_CAST")
            return when(rawType) {
                Float::class.java -> {
                    FloatAdapter() as TypeAdapter<T>
                }
                Double::class.java -> {
                    DoubleAdapter() as TypeAdapter<T>
                }
                Int::class.java -> {
                    IntAdapter() as TypeAdapter<T>
                }
                Boolean::class.java -> {
                    BooleanAdapter() as TypeAdapter<T>
                }
                String::class.java -> {
                    StringAdapter() as TypeAdapter<T>
                }
                else -> null
            }
        }
    })
    .create()
