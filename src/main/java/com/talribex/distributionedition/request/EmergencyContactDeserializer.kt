/*
 * Parses a Fuel response body, read as a String, with gson into a ResponseBean whose payload type
 * is Any.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable

class EmergencyContactDeserializer : ResponseDeserializable<ResponseBean<Any>> {
    override fun deserialize(response: Response): ResponseBean<Any> {
        return gson.fromJson(
            String(response.data),
            ParameterizedTypeImpl(Any::class.java)
        )
    }
}
