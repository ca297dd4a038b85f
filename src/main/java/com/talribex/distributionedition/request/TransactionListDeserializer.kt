/*
 * Decodes a Fuel response body from JSON into a ResponseBean of TransactionBean, for calls such as
 * awaitTransactionList.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.talribex.distributionedition.bean.TransactionBean

class TransactionListDeserializer : ResponseDeserializable<ResponseBean<TransactionBean>> {
    override fun deserialize(response: Response): ResponseBean<TransactionBean> {
        // The body bytes become a String, and Gson gets the full generic type so the payload is
        // built as TransactionBean.
        return gson.fromJson<ResponseBean<TransactionBean>>(
            String(response.data),
            ParameterizedTypeImpl(TransactionBean::class.java)
        )
    }
}
