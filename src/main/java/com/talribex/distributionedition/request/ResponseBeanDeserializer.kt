/*
 * Turns a raw response body into a ResponseBean for the order request functions.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable

class ResponseBeanDeserializer : ResponseDeserializable<ResponseBean<*>> {
    override fun deserialize(
        response: Response
    ): ResponseBean<*> {
        val type = ParameterizedTypeImpl(Any::class.java)
        // The body bytes are decoded as UTF-8 before gson parses them.
        return gson.fromJson(String(response.data, Charsets.UTF_8), type)
    }
}
