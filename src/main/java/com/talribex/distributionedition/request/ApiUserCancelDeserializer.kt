/*
 * Parses a cancel response, with its body decoded as UTF-8, into a ResponseBean<Any> using gson.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable

internal class ApiUserCancelDeserializer : ResponseDeserializable<ResponseBean<Any>> {

    override fun deserialize(response: Response): ResponseBean<Any> {
        // The gson type is built from Any's class, not from a bean class.
        return gson.fromJson(response.data.toString(Charsets.UTF_8),
                ParameterizedTypeImpl(Any::class.java))
    }

}
