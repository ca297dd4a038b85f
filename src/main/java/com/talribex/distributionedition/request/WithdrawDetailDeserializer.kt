/*
 * Turns a raw HTTP response body into a ResponseBean of TransactionDetailBean. The body bytes are
 * decoded to a string and parsed with Gson against a generic type built from the inner bean class.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.talribex.distributionedition.bean.TransactionDetailBean

internal class WithdrawDetailDeserializer : ResponseDeserializable<ResponseBean<TransactionDetailBean>> {
    override fun deserialize(response: Response): ResponseBean<TransactionDetailBean> {
        val json = String(response.data)
        return  gson.fromJson<ResponseBean<TransactionDetailBean>>(json, ParameterizedTypeImpl(TransactionDetailBean::class.java))
    }
}
