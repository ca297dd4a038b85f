/*
 * Turns a Fuel response body into a ResponseBean of Any with gson, the same parsing as the inline
 * deserializer in submitDeviceTokenRequest.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable

class SubmitSubscribeDeserializer : ResponseDeserializable<ResponseBean<Any>> {
    override fun deserialize(response: Response): ResponseBean<Any> {
        return gson.fromJson(String(response.data), ParameterizedTypeImpl(Any::class.java))
    }
}
