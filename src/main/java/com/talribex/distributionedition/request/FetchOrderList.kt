/*
 * Posts the given parameters to a URL on the IO dispatcher, adding coordinates when the location
 * tracker has a valid fix. The reply is parsed into a ResponseBean of OrderBean. The
 * awaitResponseResult result is returned unchanged, with no loading dialog and no call to
 * handleResult.
 */
package com.talribex.distributionedition.request

import app.location.LocationTracker
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import com.talribex.distributionedition.bean.OrderBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend inline fun fetchOrderList(data: HashMap<String, Any>?, url: String) =
    withContext(Dispatchers.IO){
        val params = (data?: HashMap()).apply {
            LocationTracker.lastLocation?.let {
                // A non-null last location is not enough on its own, because hasLocation must also
                // pass before lat and lng are written.
                if (LocationTracker.hasLocation()) {//有效的定位
                    this["lat"] = it.latitude
                    this["lng"] = it.longitude
                }
            }
        }
        val request = url.httpPost(params.toList())
        withContext(Dispatchers.IO) {
            request.awaitResponseResult(object : ResponseDeserializable<ResponseBean<OrderBean>> {
                    // gson is given the type that ParameterizedTypeImpl builds from OrderBean.
                    override fun deserialize(response: Response): ResponseBean<OrderBean>
                                = gson.fromJson(String(response.data),
                                            ParameterizedTypeImpl(OrderBean::class.java))
                })
        }
    }
