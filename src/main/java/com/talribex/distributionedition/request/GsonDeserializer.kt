/*
 * Builds Fuel deserializers that parse the response body, decoded as UTF-8, into ResponseBean<T>
 * through the shared gson.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable

object GsonDeserializer {
    /**
     * Reified T supplies the class that becomes ResponseBean's type argument.
     */
    inline fun <reified T : Any> builder(): ResponseDeserializable<ResponseBean<T>> = object : ResponseDeserializable<ResponseBean<T>> {
        override fun deserialize(response: Response): ResponseBean<T> {
            return  gson.fromJson(String(response.data), ParameterizedTypeImpl(T::class.java))
        }
    }
}
