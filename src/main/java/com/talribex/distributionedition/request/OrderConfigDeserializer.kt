/*
 * Turns a Fuel response body into a ResponseBean of OrderConfigBean by decoding its bytes to a
 * string and parsing that with gson.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.talribex.distributionedition.bean.OrderConfigBean

class OrderConfigDeserializer: ResponseDeserializable<ResponseBean<OrderConfigBean>> {
    override fun deserialize(response: Response): ResponseBean<OrderConfigBean> {
        return gson.fromJson(String(response.data), ParameterizedTypeImpl(OrderConfigBean::class.java))
    }
}
