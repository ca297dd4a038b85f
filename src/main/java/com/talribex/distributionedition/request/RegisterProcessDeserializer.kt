/*
 * Deserializes a Fuel response into a ResponseBean of RegisterProcessBean by decoding the raw body
 * bytes as UTF-8 and parsing the JSON with gson.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.talribex.distributionedition.bean.RegisterProcessBean

class RegisterProcessDeserializer : ResponseDeserializable<ResponseBean<RegisterProcessBean>> {

    override fun deserialize(response: Response): ResponseBean<RegisterProcessBean> {
        return gson.fromJson(
            String(response.data),
            ParameterizedTypeImpl(RegisterProcessBean::class.java)
        )
    }
}
