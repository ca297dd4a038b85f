/*
 * Parses a UTF-8 response body with gson into a ResponseBean whose type argument is Any, via
 * ParameterizedTypeImpl, for Fuel's awaitResponseResult.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable

class SendOrderAcceptDeserializer : ResponseDeserializable<ResponseBean<Any>> {

    override fun deserialize(response: Response): ResponseBean<Any> = gson.fromJson<ResponseBean<Any>>(response.data.toString(Charsets.UTF_8), ParameterizedTypeImpl(Any::class.java))
}
