/*
 * Posts a form request for the city list, adding lat and lng only when the tracker has a last
 * location and hasLocation() is true. It returns Fuel's request, response and result triple, with
 * the body parsed by Gson into a ResponseBean of CityBean, and shows no dialog.
 */
package com.talribex.distributionedition.request

import app.location.LocationTracker
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.talribex.distributionedition.bean.CityBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun requestCityList(
    data: HashMap<String, Any?>?,
    url: String
):
        Triple<Request, Response, Result<ResponseBean<CityBean>, FuelError>> {
    // A non-null data map is the same object the caller passed, so it gains lat and lng keys.
    var params: HashMap<String, Any?> = data ?: hashMapOf()
    //有可用定位时携带经纬度
    var location = LocationTracker.getLastLocation()
    if (location != null && !LocationTracker.hasLocation()) {
        location = null
    }
    if (location != null) {
        params["lat"] = location.latitude
        params["lng"] = location.longitude
    }
    val request = url.httpPost(params.toList())
    //用Gson按泛型类型解析响应体
    val deserializer = object : ResponseDeserializable<ResponseBean<CityBean>> {
        override fun deserialize(response: Response): ResponseBean<CityBean> =
            gson.fromJson(
                String(response.data, Charsets.UTF_8),
                ParameterizedTypeImpl(CityBean::class.java)
            )
    }
    // Parameter building runs on the caller's dispatcher, and only the network await switches to
    // IO.
    return withContext(Dispatchers.IO) {
        request.awaitResponseResult(deserializer)
    }
}
