/*
 * Posts form parameters to the given URL on the IO dispatcher, adding the last known latitude and
 * longitude when LocationTracker still has a location, and parses the reply with
 * RePayOrderDeserializer. The current activity can show a loading dialog before the call and
 * dismiss it afterwards, before handleResult receives the result.
 */
package com.talribex.distributionedition.request

import app.location.LocationTracker
import app.util.currentActivity
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun rePayOrderRequest(showLoadingBar: Boolean, hint: String, data: HashMap<String, Any>?, url: String): ResponseBean<Any> {
    if (showLoadingBar)
        currentActivity?.showLoadingDialog(hint)
    val result = withContext(Dispatchers.IO) {
        // A non-null data map is written to in place, so the caller's map also gains lat and lng.
        val params = data ?: hashMapOf()
        // The last known position is only sent while it is still valid
        LocationTracker.getLastLocation()?.run {
            if (LocationTracker.hasLocation()) {
                params["lat"] = latitude
                params["lng"] = longitude
            }
        }
        val request = url.httpPost(params.toList())
        val deserializer = RePayOrderDeserializer()
        withContext(Dispatchers.IO) { request.awaitResponseResult(deserializer) }
    }
    if (showLoadingBar)
        currentActivity?.dismissLoadingDialog()
    return handleResult(result)
}
