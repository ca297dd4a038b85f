/*
 * Turns a raw upload response into a nested ResponseBean by decoding the body as UTF-8 text and
 * parsing it with the shared gson.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable

class ApiUploadIdCardDeserializer : ResponseDeserializable<ResponseBean<ResponseBean<Any>>> {

    override fun deserialize(response: Response): ResponseBean<ResponseBean<Any>> {
        // The type handed to gson is built from ResponseBean's class.
        return gson.fromJson(response.data.toString(Charsets.UTF_8),
                ParameterizedTypeImpl(ResponseBean::class.java))
    }

}
