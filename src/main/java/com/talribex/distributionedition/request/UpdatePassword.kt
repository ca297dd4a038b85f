/*
 * Posts a password update to url in the same way: data plus any valid location is sent on the IO
 * dispatcher, the reply is parsed with UpdatePasswordDeserializer, and the result is returned
 * through handleResult.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.location.LocationTracker
import app.util.currentActivity

suspend fun updatePassword(showLoadingBar: Boolean, hint: String, data: HashMap<String, Any>?, url: String): ResponseBean<Any?>{
    // The dialog opens before the switch to IO and closes after the call returns, so it covers the
    // whole wait.
    if (showLoadingBar) {
        currentActivity?.showLoadingDialog(hint)
    }
    val result = withContext(Dispatchers.IO) {
        val parameters: HashMap<String, Any> = data ?: hashMapOf()
        // Attach the last known location only when it is currently valid
        LocationTracker.lastLocation?.takeIf { LocationTracker.hasLocation() }?.let {
            parameters["lat"] = it.latitude
            parameters["lng"] = it.longitude
        }
        // Each map entry becomes a form pair; with null data and no valid location, the post
        // carries no parameters.
        val request = url.httpPost(parameters.toList())
        val deserializer = UpdatePasswordDeserializer()
        withContext(Dispatchers.IO) {
            request.awaitResponseResult(deserializer)
        }
    }
    if (showLoadingBar) {
        currentActivity?.dismissLoadingDialog()
    }
    return result.handleResult()
}
