/*
 * Parses a response body as JSON into a ResponseBean<CertStatusBean> for Fuel calls.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.talribex.distributionedition.bean.CertStatusBean

/**
 * 用户认证状态
 */
class CertStatusDeserializer : ResponseDeserializable<ResponseBean<CertStatusBean>> {
    override fun deserialize(response: Response): ResponseBean<CertStatusBean> {
        val data = String(response.data)
        // A bare class literal cannot carry ResponseBean's generic argument, so gson gets this
        // parameterized type.
        val type = ParameterizedTypeImpl(CertStatusBean::class.java)
        return gson.fromJson(data, type)
    }
}
