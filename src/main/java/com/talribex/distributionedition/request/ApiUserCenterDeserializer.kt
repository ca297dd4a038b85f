package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.talribex.distributionedition.bean.UserInfoBean

/**
 * Gson builds data as a UserInfoBean. The body is read as UTF-8.
 */
internal class ApiUserCenterDeserializer : ResponseDeserializable<ResponseBean<UserInfoBean>> {

    override fun deserialize(response: Response): ResponseBean<UserInfoBean> {
        return gson.fromJson(
                response.data.toString(Charsets.UTF_8),
                ParameterizedTypeImpl(UserInfoBean::class.java)
        )
    }

}
