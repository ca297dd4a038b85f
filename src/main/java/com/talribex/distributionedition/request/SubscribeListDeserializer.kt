/*
 * Decodes a Fuel response body into a ResponseBean of SubscribeBean using the shared gson
 * instance.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.talribex.distributionedition.bean.SubscribeBean

class SubscribeListDeserializer : ResponseDeserializable<ResponseBean<SubscribeBean>> {
    override fun deserialize(response: Response): ResponseBean<SubscribeBean> {
        // A Type built from SubscribeBean carries the generic argument that erasure would
        // otherwise drop.
        return gson.fromJson<ResponseBean<SubscribeBean>>(
            String(response.data),
            ParameterizedTypeImpl(SubscribeBean::class.java)
        )
    }
}
