/*
 * Sends a POST to url with the given map as parameters, showing a loading dialog with hint and
 * dismissing it afterwards when showLoadingBar is true. Parameters and the request are built on
 * the IO dispatcher, and the parsed result is passed through handleResult.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.location.LocationTracker
import app.util.currentActivity

suspend fun takeOrder(showLoadingBar: Boolean, hint: String, data: HashMap<String, Any>?, url: String): ResponseBean<Any?>{
    if (showLoadingBar) {
        currentActivity?.showLoadingDialog(hint)
    }
    val result = withContext(Dispatchers.IO) {
        // A non-null data map is used as it is, so lat and lng are written into the caller's own
        // map.
        val parameters: HashMap<String, Any> = data ?: hashMapOf()
        // Attach the last known location only when it is currently valid
        LocationTracker.lastLocation?.takeIf { LocationTracker.hasLocation() }?.let {
            parameters["lat"] = it.latitude
            parameters["lng"] = it.longitude
        }
        val request = url.httpPost(parameters.toList())
        val deserializer = TakeOrderDeserializer()
        withContext(Dispatchers.IO) {
            request.awaitResponseResult(deserializer)
        }
    }
    if (showLoadingBar) {
        currentActivity?.dismissLoadingDialog()
    }
    return result.handleResult()
}
