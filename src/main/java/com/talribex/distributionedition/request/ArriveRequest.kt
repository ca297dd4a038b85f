/*
 * Sends a form POST to url, adding the tracker's last known coordinates as lat and lng when a
 * location is available. It returns Fuel's request, response and Result triple, with the body
 * parsed by ArriveResponseDeserializer. Network and parse failures arrive inside the Result
 * instead of being thrown.
 */
package com.talribex.distributionedition.request

import com.amap.api.maps.model.LatLng
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import app.location.LocationTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun arriveRequest(data: HashMap<String, Any?>?, url: String): Triple<Request, Response, Result<ResponseBean<Any?>, FuelError>> {
    // A non-null data map is filled in place, so the caller's own map also gains the lat and lng
    // keys.
    val map = data?:HashMap()

    // Attach the last known location only while a location is available
    var loc: LatLng? = LocationTracker.getLastLocation()
    if (loc != null) {
        if (!LocationTracker.hasLocation()) {
            loc = null
        }
        if (loc != null) {
            map["lat"] = loc.latitude
            map["lng"] = loc.longitude
        }
    }

    // toList turns each map entry into a name-value pair, and these pairs are sent as form
    // parameters.
    val request = url.httpPost(map.toList())
    val deserializer = ArriveResponseDeserializer()
    return withContext(Dispatchers.IO) {
        request.awaitResponseResult(deserializer)
    }
}
