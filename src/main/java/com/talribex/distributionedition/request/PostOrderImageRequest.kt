/*
 * Sends form parameters, plus the last known latitude and longitude when available, as a POST on
 * the IO dispatcher, and passes the reply to handleResult to get a ResponseBean; an optional
 * loading dialog is shown before the network call and dismissed after it.
 */
package com.talribex.distributionedition.request

import app.location.LocationTracker
import app.util.getCurrentActivity
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun postOrderImageRequest(
    showLoadingBar: Boolean,
    hint: String,
    data: HashMap<String, Any>?,
    url: String
): ResponseBean<Any> {
    if (showLoadingBar)
        getCurrentActivity()?.showLoadingDialog(hint)
    val triple = withContext(Dispatchers.IO) {
        // A non-null data map is filled in place, so the caller's own map also gains lat and lng.
        val param = data ?: HashMap()
        // Attach the current location only when it is available
        LocationTracker.getLastLocation()?.takeIf { LocationTracker.hasLocation() }?.run {
            param["lat"] = latitude
            param["lng"] = longitude
        }
        val request = url.httpPost(param.toList())
        val deserializer = PostOrderImageResponseDeserializer()
        withContext(Dispatchers.IO) {
            request.awaitResponseResult(deserializer)
        }
    }
    if (showLoadingBar)
        getCurrentActivity()?.dismissLoadingDialog()
    return triple.handleResult()
}
