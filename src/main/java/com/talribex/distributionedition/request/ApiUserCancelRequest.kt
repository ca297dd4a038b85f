/*
 * Sends the cancel call as a form POST. It takes the caller's parameters, adds the last known
 * latitude and longitude when a location exists, then awaits the Fuel request on the IO
 * dispatcher.
 */
package com.talribex.distributionedition.request

import app.location.LocationTracker
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ApiUserCancelRequest(
        private val data : HashMap<String, Any?>?,
        private val url: String) {

    suspend operator fun invoke() : Triple<Request, Response, Result<ResponseBean<Any>, FuelError>> {
        // A null map becomes a new empty one. A non-null map is used as is, so the caller's own
        // map gains lat and lng.
        val postData : HashMap<String, Any?> = data ?: hashMapOf()

        // 添加经纬度
        LocationTracker.getLastLocation()?.takeIf {
            // Both checks must pass: a cached location with hasLocation false adds nothing.
            LocationTracker.hasLocation()
        }?.let {
            postData["lat"] = it.latitude
            postData["lng"] = it.longitude
        }

        // The request is only built here; it is sent when awaited below.
        val request = url.httpPost(postData.toList())

        return withContext(Dispatchers.IO) {
            ApiUserCancelAwaitResponse(
                    request = request,
                    deserializable = ApiUserCancelDeserializer()
            ).invoke()
        }
    }

}
