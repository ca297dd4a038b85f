/*
 * Sends a form POST to the given url off the main thread, adding the device position when known,
 * and parses the reply body into a ResponseBean of OrderPayPremiumBean. An optional loading dialog
 * on the current activity is shown before the call and dismissed once the Fuel triple of request,
 * response and result returns; handleResult then produces the returned value.
 */
package com.talribex.distributionedition.request

import app.location.LocationTracker
import app.util.getCurrentActivity
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import com.talribex.distributionedition.bean.OrderPayPremiumBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun getOrderPremiumCode(showLoadingBar: Boolean, hint: String, data: HashMap<String, Any?>?, url: String): ResponseBean<OrderPayPremiumBean> {
    if (showLoadingBar) {
        getCurrentActivity()?.showLoadingDialog(hint)
    }

    val triple = withContext(Dispatchers.IO) {
        // When the caller passes a map, that same map is filled, so the caller's map also gains
        // lat and lng afterwards.
        val params = data ?: hashMapOf()
        // Attach the last known position only while location is available
        LocationTracker.getLastLocation()?.takeIf { LocationTracker.hasLocation() }?.let {
            params["lat"] = it.latitude
            params["lng"] = it.longitude
        }
        // toList turns each entry into a name-value pair, which Fuel sends as form fields.
        val request = url.httpPost(params.toList())
        withContext(Dispatchers.IO) {
            request.awaitResponseResult(object : ResponseDeserializable<ResponseBean<OrderPayPremiumBean>> {
                override fun deserialize(response: Response): ResponseBean<OrderPayPremiumBean> {
                    return gson.fromJson(String(response.data), ParameterizedTypeImpl(OrderPayPremiumBean::class.java))
                }
            })
        }
    }
    if (showLoadingBar) {
        getCurrentActivity()?.dismissLoadingDialog()
    }
    return handleResult(triple)
}
