/*
 * Posts form data to the given url and decodes the reply into a ResponseBean with an Any payload,
 * showing a loading dialog around the call when asked. Location is added as lat and lng only when
 * LocationTracker has both a last location and a current fix. The Fuel triple then goes to
 * handleResult.
 */
package com.talribex.distributionedition.request

import app.location.LocationTracker
import app.util.currentActivity
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reOrder(
    showLoadingBar: Boolean,
    hint: String,
    data: HashMap<String, Any?>?,
    url: String
): ResponseBean<Any>? {
    if (showLoadingBar) currentActivity?.showLoadingDialog(hint)
    val triple = withContext(Dispatchers.IO) {
        var dataParam = data
        if (dataParam == null) {
            dataParam = HashMap()
        }
        // Attach the last known location only while a valid fix is available
        var lastLocation = LocationTracker.lastLocation
        if (lastLocation != null) {
            if (!LocationTracker.hasLocation())
                lastLocation = null
            if (lastLocation != null) {
                // Any lat or lng key already in the map is overwritten here.
                dataParam["lat"] = lastLocation.latitude
                dataParam["lng"] = lastLocation.longitude
            }
        }

        withContext(Dispatchers.IO) {
            url.httpPost(dataParam.toList()).awaitResponseResult(
                object : ResponseDeserializable<ResponseBean<Any>> {
                    override fun deserialize(response: Response): ResponseBean<Any> {
                        // The body bytes are decoded as UTF-8 text before gson parses them, with
                        // Any as the payload type.
                        return gson.fromJson<ResponseBean<Any>>(
                            String(response.data),
                            ParameterizedTypeImpl(Any::class.java)
                        )
                    }
                })
        }
    }
    if (showLoadingBar) currentActivity?.dismissLoadingDialog()
    return handleResult(triple)
}
