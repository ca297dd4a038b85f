package com.talribex.distributionedition.request

import com.amap.api.maps.model.LatLng
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.talribex.distributionedition.bean.BindCardStepOneBean
import app.location.LocationTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun bindBankCardStepOneRequest(data: HashMap<String, Any?>?, url: String)
    : Triple<Request, Response, Result<ResponseBean<BindCardStepOneBean?>, FuelError>> {
    // Null data starts an empty map; a supplied map is mutated in place with lat and lng.
    val map = data?:HashMap()

    // Attach the last known location only while a location is available
    var loc: LatLng? = LocationTracker.getLastLocation()
    if (loc != null) {
        // Coordinates are attached only when a last location exists and the tracker still reports
        // one.
        if (!LocationTracker.hasLocation()) {
            loc = null
        }
        if (loc != null) {
            map["lat"] = loc.latitude
            map["lng"] = loc.longitude
        }
    }

    // Map entries are sent as form parameters, so null values go out as their string form.
    val request = url.httpPost(map.toList())
    val deserializer = BindBankCardStepOneResponseDeserializer()
    return withContext(Dispatchers.IO) {
        request.awaitResponseResult(deserializer)
    }
}
