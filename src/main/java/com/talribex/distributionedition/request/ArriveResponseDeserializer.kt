/*
 * Turns a Fuel response body into a ResponseBean by handing gson a ParameterizedTypeImpl built
 * from Any, so the payload stays untyped.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable

class ArriveResponseDeserializer : ResponseDeserializable<ResponseBean<Any?>> {
    override fun deserialize(response: Response): ResponseBean<Any?> {
        // Kotlin's String(ByteArray) decodes the bytes as UTF-8.
        val jsonString = String(response.data)
        return gson.fromJson(
            jsonString,
            ParameterizedTypeImpl(
                Any::class.java
            )
        )
    }
}
