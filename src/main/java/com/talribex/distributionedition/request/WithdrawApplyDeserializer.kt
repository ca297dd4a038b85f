/*
 * Decodes a withdraw-apply response body as UTF-8 text and has gson parse it into a ResponseBean
 * with an Any payload.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable

class WithdrawApplyDeserializer : ResponseDeserializable<ResponseBean<Any>> {
    override fun deserialize(response: Response): ResponseBean<Any> {
        val data = String(response.data)
        return gson.fromJson(data, ParameterizedTypeImpl(Any::class.java))
    }
}
