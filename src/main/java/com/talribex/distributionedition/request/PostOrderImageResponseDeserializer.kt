package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable

/**
 * Parses the response of the order image upload into a [ResponseBean] with an untyped payload.
 */
class PostOrderImageResponseDeserializer : ResponseDeserializable<ResponseBean<Any>> {
    override fun deserialize(response: Response): ResponseBean<Any> {
        // The whole body is decoded as UTF-8 text before Gson parses it into the wrapper.
        return gson.fromJson(
            String(response.data),
            ParameterizedTypeImpl(Any::class.java)
        )
    }
}
