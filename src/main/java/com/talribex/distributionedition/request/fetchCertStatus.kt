/*
 * Posts the caller's parameters, plus lat/lng when a location is known, to ask for the user's
 * certification status. CertStatusDeserializer turns the reply into the result triple.
 */
package com.talribex.distributionedition.request

import app.location.LocationTracker
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.talribex.distributionedition.bean.CertStatusBean

/**
 * 用户认证状态
 */
suspend fun fetchCertStatus(
    data: HashMap<String, Any>?,
    url: String
): Triple<Request, Response, Result<ResponseBean<CertStatusBean>, FuelError>> {
    var data = data
    // With null input this starts from an empty map. A given map is changed in place.
    if (data == null) {
        data = HashMap()
    }

    LocationTracker.getLastLocation()?.run {
        // Both getLastLocation() and hasLocation() must agree before coordinates are sent.
        if (LocationTracker.hasLocation()) {
            data.put("lat", latitude)
            data.put("lng", longitude)
        }
    }

    // Each map entry becomes one pair in the POST parameters.
    return url
        .httpPost(data.toList())
        .awaitResponseResult(CertStatusDeserializer())
}
