package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.talribex.distributionedition.bean.RegisterProcessBean

class RegisterProcessDeserializer : ResponseDeserializable<ResponseBean<RegisterProcessBean>> {

    override fun deserialize(response: Response): ResponseBean<RegisterProcessBean> {
        // The body is decoded as UTF-8. RegisterProcessBean is passed explicitly because Gson
        // loses the generic argument.
        return gson.fromJson(String(response.data), ParameterizedTypeImpl(RegisterProcessBean::class.java))
    }
}
