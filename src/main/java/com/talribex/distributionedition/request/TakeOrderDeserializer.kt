/*
 * Turns a response body into a ResponseBean by decoding it as UTF-8 and parsing the JSON with
 * gson, for Fuel calls that take a ResponseDeserializable.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import java.nio.charset.Charset

/**
 * 接单反序列化
 */
class TakeOrderDeserializer : ResponseDeserializable<ResponseBean<*>> {
    override fun deserialize(response: Response): ResponseBean<*> = gson.fromJson(
        response.data.toString(Charset.forName("UTF-8")),
        ParameterizedTypeImpl(Object::class.java)
    )
}
