/*
 * Posts form parameters to a URL, adding the device's last known coordinates when available, then
 * awaits the response parsed into a ResponseBean on the IO dispatcher.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.location.LocationTracker

suspend fun sendLogoutRequest(
    data: HashMap<String, Any>?, url: String
): Triple<Request, Response, Result<ResponseBean<Any>, FuelError>> {
    // A null map becomes a fresh one; otherwise the caller's own map is changed in place.
    val hashMap = data ?: hashMapOf()
    LocationTracker.getLastLocation()?.let {
        // Coordinates are sent only if a last location exists and hasLocation() also reports true;
        // they replace any lat or lng keys the caller gave.
        if (LocationTracker.hasLocation()) {
            hashMap.apply {
                put("lat", it.latitude)
                put("lng", it.longitude)
            }
        }
    }
    val request = url.httpPost(hashMap.toList())
    // Parses the body as a ResponseBean with an untyped payload
    val deserializer = object : ResponseDeserializable<ResponseBean<Any>> {
        override fun deserialize(response: Response): ResponseBean<Any> {
            return gson.fromJson(
                String(response.data),
                ParameterizedTypeImpl(Any::class.java)
            )
        }
    }
    // The triple holds the request, the raw response and either the parsed bean or a FuelError.
    return withContext(Dispatchers.IO) {
        request.awaitResponseResult(deserializer)
    }
}
