/*
 * Sends a cancel-order POST with the given parameters plus any known latitude and longitude. The
 * reply is parsed as a ResponseBean with an untyped payload, and the function returns what
 * handleResult makes of Fuel's triple.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.location.LocationTracker
import app.util.currentActivity

/**
 * 取消订单
 */
suspend fun cancelOrderRequest(
    showLoadingBar: Boolean,
    hint: String,
    data: HashMap<String, Any>?,
    url: String
): ResponseBean<Any>? {
    if (showLoadingBar)
        currentActivity?.showLoadingDialog(hint)
    // Building the parameters and waiting on the network both run on the IO dispatcher; the
    // destructured triple comes back in the caller's context.
    val (request, reponse, result) = withContext(Dispatchers.IO) {
        val paramMap = data ?: HashMap()
        LocationTracker.getLastLocation()?.takeIf { LocationTracker.hasLocation() }?.run {
            paramMap["lat"] = this.latitude
            paramMap["lng"] = this.longitude
        }

        val httpRequest = url.httpPost(paramMap.toList())
        val deserializer = object : ResponseDeserializable<ResponseBean<Any>> {
            override fun deserialize(response: Response): ResponseBean<Any> {
                // With Any as the payload type, gson fills the data part with whatever generic
                // structure it maps the JSON to, such as maps, lists, strings or numbers.
                return gson.fromJson(
                    String(response.data),
                    ParameterizedTypeImpl(Any::class.java)
                )
            }
        }
        withContext(Dispatchers.IO) {
            httpRequest.awaitResponseResult(deserializer)
        }
    }
    // The dialog is dismissed only when it was requested, which matches the earlier show.
    if (showLoadingBar)
        currentActivity?.dismissLoadingDialog()
    return handleResult(Triple(request, reponse, result))
}
