/*
 * Reads a registration response body as UTF-8 text and parses it with gson into a ResponseBean
 * typed by ParameterizedTypeImpl over LoginBean.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.talribex.distributionedition.bean.LoginBean

class RegisterDeserializer : ResponseDeserializable<ResponseBean<LoginBean>> {

    override fun deserialize(response: Response): ResponseBean<LoginBean> = gson.fromJson<ResponseBean<LoginBean>>(response.data.toString(Charsets.UTF_8), ParameterizedTypeImpl(LoginBean::class.java))
}
