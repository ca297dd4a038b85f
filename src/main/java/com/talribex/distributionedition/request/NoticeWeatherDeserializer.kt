/*
 * Decodes a Fuel response body as UTF-8 JSON into a ResponseBean of NoticeBean using Gson.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.talribex.distributionedition.bean.NoticeBean

class NoticeWeatherDeserializer : ResponseDeserializable<ResponseBean<NoticeBean>> {
    override fun deserialize(response: Response): ResponseBean<NoticeBean> {
        val json = String(response.data, Charsets.UTF_8)
        return gson.fromJson<ResponseBean<NoticeBean>>(
            json,
            ParameterizedTypeImpl(NoticeBean::class.java)
        )
    }
}
