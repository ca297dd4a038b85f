/*
 * Decodes a rating record reply body as UTF-8 text and parses it with the package-level gson into
 * a ResponseBean whose payload type is RatingRecordBean.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.talribex.distributionedition.bean.RatingRecordBean

class RatingRecordResponseDeserializer : ResponseDeserializable<ResponseBean<RatingRecordBean>> {
    override fun deserialize(response: Response): ResponseBean<RatingRecordBean> {
        return gson.fromJson(
            String(response.data),
            ParameterizedTypeImpl(RatingRecordBean::class.java)
        )
    }
}
