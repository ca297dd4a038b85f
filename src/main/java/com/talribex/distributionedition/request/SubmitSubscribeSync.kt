/*
 * Posts form parameters to a URL on the IO dispatcher, optionally behind a loading dialog, and
 * hands the parsed reply to handleResult. Known coordinates from LocationTracker are added to the
 * form.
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

suspend fun submitSubscribeSync(
    showLoadingBar: Boolean,
    hint: String,
    data: HashMap<String, Any>?,
    url: String
): ResponseBean<*> {
    if (showLoadingBar) currentActivity?.showLoadingDialog(hint)
    val result = withContext(Dispatchers.IO) {
        // A null map becomes empty; a given map is written into directly, so the caller's own map
        // gains lat and lng.
        val submitParam = data ?: HashMap<String, Any>()
        // Attach the current position when one is known and usable
        LocationTracker.lastLocation?.let {
            // Coordinates go out only when a location is stored and hasLocation is true.
            if (LocationTracker.hasLocation) {
                submitParam["lat"] = it.latitude
                submitParam["lng"] = it.longitude
            }
        }
        val request = url.httpPost(submitParam.toList())
        withContext(Dispatchers.IO) {
            request.awaitResponseResult(object : ResponseDeserializable<ResponseBean<*>> {
                override fun deserialize(response: Response): ResponseBean<*> {
                    // The reply body is decoded as UTF-8 and parsed by gson as JSON.
                    return gson.fromJson(
                        response.data.toString(Charset.forName("UTF-8")),
                        ParameterizedTypeImpl(Object::class.java)
                    )
                }
            })
        }
    }
    if (showLoadingBar) currentActivity?.dismissLoadingDialog()
    return handleResult(result)
}
