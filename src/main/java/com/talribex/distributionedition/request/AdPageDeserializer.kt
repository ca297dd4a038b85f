/*
 * Parses an ad page reply, with the body read as UTF-8 JSON, into a ResponseBean of AdBean.
 * awaitAdPageResult takes it as its deserializer.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.talribex.distributionedition.bean.AdBean

class AdPageDeserializer :
    ResponseDeserializable<ResponseBean<AdBean>> {
    override fun deserialize(response: Response): ResponseBean<AdBean> {
        return gson.fromJson(
            String(response.data, Charsets.UTF_8),
            ParameterizedTypeImpl(AdBean::class.java)
        )
    }
}
