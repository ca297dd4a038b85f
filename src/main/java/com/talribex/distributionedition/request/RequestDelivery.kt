/*
 * Posts the given map as form parameters to url on the IO dispatcher, adding lat and lng when a
 * location is known. It returns Fuel's result decoded by DeliveryDeserializer, with no loading
 * dialog and no handleResult step.
 */
package com.talribex.distributionedition.request

import app.location.LocationTracker
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun requestDelivery(
    data: HashMap<String, Any>?,
    url: String
) = withContext(Dispatchers.IO) {
    (data ?: hashMapOf()).apply {
        // Attach the last known position only while a location is available
        LocationTracker.getLastLocation()?.run {
            if (LocationTracker.hasLocation()) {
                put("lat", latitude)
                put("lng", longitude)
            }
        }
    }.run {
        url.httpPost(parameters = toList())
    }.awaitResponseResult(DeliveryDeserializer())
}
