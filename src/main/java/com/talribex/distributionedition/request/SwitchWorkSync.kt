/*
 * Sends a form POST to the given URL on the IO dispatcher, showing the hint in a loading dialog
 * first when asked, and returns whatever handleResult makes of the reply.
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
import java.nio.charset.Charset

suspend fun switchWorkSync(
    showLoadingBar: Boolean,
    hint: String,
    data: HashMap<String, Any>?,
    url: String
): ResponseBean<*> {
    if (showLoadingBar)
        currentActivity?.showLoadingDialog(hint)
    val result = withContext(Dispatchers.IO) {
        // Without a map an empty one is used; with one, lat and lng are put into the caller's own
        // map.
        val submitParam = data ?: HashMap()
        // Attach the current position when one is known and usable
        LocationTracker.lastLocation?.let {
            // A stored location is skipped unless hasLocation also holds.
            if (LocationTracker.hasLocation) {
                submitParam["lat"] = it.latitude
                submitParam["lng"] = it.longitude
            }
        }
        val request = url.httpPost(submitParam.toList())
        withContext(Dispatchers.IO) {
            request.awaitResponseResult(object : ResponseDeserializable<ResponseBean<*>> {
                override fun deserialize(response: Response): ResponseBean<*> {
                    // UTF-8 body text is parsed as JSON with gson.
                    return gson.fromJson(
                        response.data.toString(Charset.forName("UTF-8")),
                        ParameterizedTypeImpl(Object::class.java)
                    )
                }
            })
        }
    }
    // The dialog is closed before the result is handled.
    if (showLoadingBar)
        currentActivity?.dismissLoadingDialog()
    return handleResult(result)
}
