/*
 * Parses a bank card binding step one response body into a ResponseBean whose payload type is
 * given to gson through ParameterizedTypeImpl over BindCardStepOneBean. The first
 * bindBankCardStepOneRequest overload uses it.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.talribex.distributionedition.bean.BindCardStepOneBean

class BindBankCardStepOneResponseDeserializer : ResponseDeserializable<ResponseBean<BindCardStepOneBean?>> {
    override fun deserialize(response: Response): ResponseBean<BindCardStepOneBean?> {
        val jsonString = String(response.data)
        return gson.fromJson(
            jsonString,
            ParameterizedTypeImpl(
                BindCardStepOneBean::class.java
            )
        )
    }
}
