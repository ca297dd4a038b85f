/*
 * Posts form parameters on the IO dispatcher, adding the last known latitude and longitude when a
 * location is available, and returns Fuel's raw request, response and result triple, with a
 * successful result parsed into a ResponseBean of RatingRecordBean.
 */
package com.talribex.distributionedition.request

import app.location.LocationTracker
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.talribex.distributionedition.bean.RatingRecordBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ratingRecordRequest(
    data: HashMap<String, Any>?,
    url: String
): Triple<Request, Response, Result<ResponseBean<RatingRecordBean>, FuelError>> {
    return withContext(Dispatchers.IO) {
        // A non-null data map is changed in place, so lat and lng stay in the caller's map
        // afterwards.
        val param = data ?: HashMap()
        // Attach the current location only when it is available
        LocationTracker.getLastLocation()?.takeIf { LocationTracker.hasLocation() }?.run {
            param["lat"] = latitude
            param["lng"] = longitude
        }
        val request = url.httpPost(param.toList())
        val deserializer = RatingRecordResponseDeserializer()
        withContext(Dispatchers.IO) {
            request.awaitResponseResult(deserializer)
        }
    }
}
