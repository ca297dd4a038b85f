/*
 * Turns a version-check response body into a ResponseBean that carries a VersionBean, for use in
 * Fuel's response deserialization.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.talribex.distributionedition.bean.VersionBean

/**
 * @des: 检查版本解析器
 */
class CheckVersionDeserializer : ResponseDeserializable<ResponseBean<VersionBean>> {
    /**
     * Decodes the body bytes as UTF-8 and lets gson fill the typed bean.
     */
    override fun deserialize(response: Response): ResponseBean<VersionBean> {
        return gson.fromJson(
            String(response.data),
            ParameterizedTypeImpl(VersionBean::class.java)
        )
    }
}
