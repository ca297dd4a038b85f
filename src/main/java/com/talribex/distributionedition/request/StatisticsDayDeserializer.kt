/*
 * Decodes a Fuel response body into a ResponseBean wrapping StatisticsBean.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.talribex.distributionedition.bean.StatisticsBean

class StatisticsDayDeserializer : ResponseDeserializable<ResponseBean<StatisticsBean>> {
    override fun deserialize(response: Response): ResponseBean<StatisticsBean> {
        // The String constructor decodes the bytes with the platform default charset before gson
        // parses them.
        return gson.fromJson(
            String(response.data),
            ParameterizedTypeImpl(StatisticsBean::class.java)
        )
    }
}
