/*
 * Gives Fuel a way to turn a response body into a ResponseBean<NoticeBean> by reading the bytes as
 * text and parsing them with gson.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.talribex.distributionedition.bean.NoticeBean

/**
 * 轮播图公告
 */
class NoticeResponseDeserializer : ResponseDeserializable<ResponseBean<NoticeBean>> {
    override fun deserialize(response: Response): ResponseBean<NoticeBean> {
        // Kotlin's String(ByteArray) decodes the bytes as UTF-8.
        val data = String(response.data)
        val type = ParameterizedTypeImpl(NoticeBean::class.java)
        return gson.fromJson(data, type)
    }
}
