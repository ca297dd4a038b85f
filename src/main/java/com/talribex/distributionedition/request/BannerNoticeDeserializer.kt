/*
 * Turns a Fuel response body into a ResponseBean with a NoticeBean payload.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.talribex.distributionedition.bean.NoticeBean

class BannerNoticeDeserializer : ResponseDeserializable<ResponseBean<NoticeBean>> {
    override fun deserialize(response: Response): ResponseBean<NoticeBean> {
        // Body bytes are read as UTF-8 text for Gson.
        val json = response.data.toString(Charsets.UTF_8)
        return gson.fromJson(json, ParameterizedTypeImpl(NoticeBean::class.java))
    }

}
