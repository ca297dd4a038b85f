/*
 * Parses a response body with gson into a ResponseBean of BindCardStepTwoBean, and fits the
 * deserializable parameter of awaitBindCardStepTwoResponse.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.talribex.distributionedition.bean.BindCardStepTwoBean

object BindCardStepTwoDeserializer : ResponseDeserializable<ResponseBean<BindCardStepTwoBean>> {
    override fun deserialize(response: Response): ResponseBean<BindCardStepTwoBean> {
        return gson.fromJson(String(response.data), ParameterizedTypeImpl(BindCardStepTwoBean::class.java))
    }

}
