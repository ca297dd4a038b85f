/*
 * Posts the given parameters to a URL on the IO dispatcher, adding latitude and longitude when the
 * location tracker reports a valid fix. The JSON reply is parsed with gson into a ResponseBean of
 * OrderDetailBean. When asked, a loading dialog on the current activity is shown before the
 * request and dismissed after it. The raw result is then passed to handleResult.
 */
package com.talribex.distributionedition.request

import app.location.LocationTracker
import app.util.currentActivity
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import com.talribex.distributionedition.bean.OrderDetailBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend inline fun fetchOrderDetail(showLoadingBar: Boolean,
                             hint: String,
                             data: HashMap<String, Any>?,
                             url: String) : ResponseBean<OrderDetailBean>? {
    if (showLoadingBar) currentActivity?.showLoadingDialog(hint)
    val triple = withContext(Dispatchers.IO){
        // A null map is replaced with a new one; a supplied map is changed in place, so the
        // caller's map also gains the lat and lng keys.
        val params = (data ?: HashMap<String, Any>()).apply {
            LocationTracker.lastLocation?.let {
                if (LocationTracker.hasLocation()) {//有效的定位
                    this["lat"] = it.latitude
                    this["lng"] = it.longitude
                }
            }
        }
        // The map becomes a list of key-value pairs, which Fuel sends as the parameters of the
        // POST.
        val request = url.httpPost(params.toList())
        withContext(Dispatchers.IO) {
            request.awaitResponseResult(object :
                ResponseDeserializable<ResponseBean<OrderDetailBean>> {
                override fun deserialize(response: Response): ResponseBean<OrderDetailBean> {
                    // The body bytes are decoded with the platform default charset before gson
                    // parses them.
                    return gson.fromJson(String(response.data), ParameterizedTypeImpl(OrderDetailBean::class.java))
                }
            })
        }
    }
    if (showLoadingBar) currentActivity?.dismissLoadingDialog()
    return triple.handleResult()
}
