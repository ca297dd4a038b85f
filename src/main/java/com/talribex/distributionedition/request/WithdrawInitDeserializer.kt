/*
 * Turns a withdraw-init response body, read as UTF-8 text, into a ResponseBean carrying a
 * WithdrawInitBean, using gson with the type from ParameterizedTypeImpl.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.talribex.distributionedition.bean.WithdrawInitBean

class WithdrawInitDeserializer : ResponseDeserializable<ResponseBean<WithdrawInitBean>> {
    override fun deserialize(response: Response): ResponseBean<WithdrawInitBean> {
        val data = String(response.data)
        return gson.fromJson(data, ParameterizedTypeImpl(WithdrawInitBean::class.java))
    }
}
