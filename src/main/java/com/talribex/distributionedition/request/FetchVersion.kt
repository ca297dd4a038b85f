/*
 * Sends a version request as a form POST and decodes the reply into ResponseBean<VersionBean>.
 * When LocationTracker has a position, it is added as lat and lng. The call then suspends until
 * Fuel returns the request, response and result together as one Triple.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.talribex.distributionedition.bean.VersionBean
import app.location.LocationTracker

suspend fun fetchVersion(data: HashMap<String, Any?>?, url: String): Triple<Request, Response, Result<ResponseBean<VersionBean>, FuelError>> {
    // A non-null data map is filled in place, so the caller's own map keeps the added coordinates.
    val params: HashMap<String, Any?> = data ?: HashMap()
    // Attach the current position only when the tracker reports a valid one
    LocationTracker.getLastLocation()?.takeIf { LocationTracker.hasLocation() }?.apply {
        params["lat"] = latitude
        params["lng"] = longitude
    }
    return url.httpPost(params.toList())
            .awaitResponseResult(object : ResponseDeserializable<ResponseBean<VersionBean>> {
                // The body bytes are read as UTF-8 and parsed with VersionBean as the wrapper's
                // type argument.
                override fun deserialize(response: Response): ResponseBean<VersionBean> =
                        gson.fromJson(String(response.data, Charsets.UTF_8), ParameterizedTypeImpl(VersionBean::class.java))
            })
}
