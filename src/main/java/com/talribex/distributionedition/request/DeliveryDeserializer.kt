/*
 * Decodes the UTF-8 response body for requestDelivery into a ResponseBean through the shared Gson,
 * typed by ParameterizedTypeImpl over Any.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable

class DeliveryDeserializer : ResponseDeserializable<ResponseBean<Any>> {
    override fun deserialize(response: Response): ResponseBean<Any> = getGson().fromJson(String(response.data, Charsets.UTF_8), ParameterizedTypeImpl(Any::class.java))

}
