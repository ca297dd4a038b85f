/*
 * Turns a response body into a ResponseBean by reading its bytes as UTF-8 and parsing them as JSON
 * with gson, into the type given by ParameterizedTypeImpl.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable

class UpdatePasswordDeserializer : ResponseDeserializable<ResponseBean<Any?>> {
    override fun deserialize(response: Response): ResponseBean<Any?> {
        return gson.fromJson<ResponseBean<Any?>>(
            response.data.toString(Charsets.UTF_8),
            ParameterizedTypeImpl(Any::class.java)
        )
    }
}
