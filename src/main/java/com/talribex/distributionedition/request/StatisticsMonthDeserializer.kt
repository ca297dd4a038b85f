/*
 * Decodes a Fuel response body into a ResponseBean of StatisticsListBean using the shared gson
 * instance.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.talribex.distributionedition.bean.StatisticsListBean

class StatisticsMonthDeserializer : ResponseDeserializable<ResponseBean<StatisticsListBean>> {
    override fun deserialize(response: Response): ResponseBean<StatisticsListBean> {
        // A Type built from StatisticsListBean carries the generic argument that erasure would
        // otherwise drop.
        return gson.fromJson<ResponseBean<StatisticsListBean>>(
            String(response.data),
            ParameterizedTypeImpl(StatisticsListBean::class.java)
        )
    }
}
