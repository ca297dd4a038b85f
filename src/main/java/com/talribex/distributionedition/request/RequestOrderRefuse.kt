/*
 * Posts an order-refuse request with the same flow as the accept call: an optional loading dialog,
 * the form fields plus the last known coordinates sent on the IO dispatcher, then handleResult on
 * the outcome.
 */
package com.talribex.distributionedition.request

import app.location.LocationTracker
import app.util.getCurrentActivity
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

//订单拒绝
suspend fun sendOrderRefuse(
    showLoadingBar: Boolean,
    hint: String,
    data: HashMap<String, Any>?,
    url: String
):ResponseBean<*> {
    if (showLoadingBar) getCurrentActivity()?.showLoadingDialog(hint)
    val result = withContext(Dispatchers.IO) {
        val newData = data ?: hashMapOf<String, Any>()
        // Attach the current position only when a valid fix is available
        LocationTracker.lastLocation?.takeIf { LocationTracker.hasLocation }?.let {
            newData["lat"] = it.latitude
            newData["lng"] = it.longitude
        }
        // toList turns each map entry into one form parameter pair, so lat and lng are sent only
        // when they were set above.
        val request = url.httpPost(newData.toList())
        val deserializer = ResponseBeanDeserializer()
        withContext(Dispatchers.IO) { request.awaitResponseResult(deserializer) }
    }
    if (showLoadingBar) getCurrentActivity()?.dismissLoadingDialog()
    return handleResult(result)
}
