/*
 * Sends registration data as a POST form from an IO coroutine, appending the last known latitude
 * and longitude when LocationTracker still reports a location, and parses the reply into a
 * ResponseBean of LoginBean. An optional loading dialog on the current activity is shown before
 * the call and dismissed after it, then handleResult receives the parsed result.
 */
package com.talribex.distributionedition.request

import app.location.LocationTracker
import app.util.currentActivity
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import com.talribex.distributionedition.bean.LoginBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun registerRequest(showLoadingBar: Boolean, hint: String, data: HashMap<String, Any>?, url: String): ResponseBean<LoginBean> {
    if (showLoadingBar)
        currentActivity?.showLoadingDialog(hint)
    val result = withContext(Dispatchers.IO) {
        val params = data ?: hashMapOf()
        // The last known position is only sent while it is still valid
        LocationTracker.getLastLocation()?.run {
            if (LocationTracker.hasLocation()) {
                params["lat"] = latitude
                params["lng"] = longitude
            }
        }
        val request = url.httpPost(params.toList())
        val deserializer = RegisterDeserializer()
        withContext(Dispatchers.IO) { request.awaitResponseResult(deserializer) }
    }

    if (showLoadingBar)
        currentActivity?.dismissLoadingDialog()

    return handleResult(result)
}
