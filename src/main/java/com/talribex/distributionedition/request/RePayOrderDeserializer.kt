/*
 * Turns a Fuel response body into a ResponseBean with an untyped payload, for passing to await
 * calls such as rePayOrderAwaitResult.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable

class RePayOrderDeserializer : ResponseDeserializable<ResponseBean<Any>> {
    override fun deserialize(response: Response): ResponseBean<Any> {
        return gson.fromJson<ResponseBean<Any>>(String(response.data), ParameterizedTypeImpl(Any::class.java))
    }
}
