/*
 * Posts a work-status request as form parameters and parses the reply into
 * ResponseBean<WorkerBean>. When LocationTracker holds a position, its latitude and longitude are
 * sent as lat and lng. Fuel then suspends until the request, response and result come back as one
 * Triple.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.talribex.distributionedition.bean.WorkerBean
import app.location.LocationTracker

suspend fun fetchWorkStatus(data: HashMap<String, Any?>?, url: String): Triple<Request, Response, Result<ResponseBean<WorkerBean>, FuelError>> {
    // No copy is made of a non-null data map, so the coordinates end up in the caller's map too.
    val params: HashMap<String, Any?> = data ?: HashMap()
    // Attach the current position only when the tracker reports a valid one
    LocationTracker.getLastLocation()?.takeIf { LocationTracker.hasLocation() }?.apply {
        params["lat"] = latitude
        params["lng"] = longitude
    }

    // Each map entry becomes one form pair, and the reply body is decoded as UTF-8 with WorkerBean
    // as the wrapper's type argument.
    return url.httpPost(params.toList())
            .awaitResponseResult(object : ResponseDeserializable<ResponseBean<WorkerBean>> {
                override fun deserialize(response: Response): ResponseBean<WorkerBean> =
                        gson.fromJson(String(response.data, Charsets.UTF_8), ParameterizedTypeImpl(WorkerBean::class.java))
            })
}
