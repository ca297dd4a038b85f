/*
 * Follows the same flow as the user-center fetch for withdraw applications. The caller's map, or a
 * fresh one if it is null, gets lat and lng when a location is known, then is posted as form pairs
 * on IO.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import app.location.LocationTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun withdrawApplyFetch(data: HashMap<String, Any?>?, url: String): Triple<Request, Response, Result<ResponseBean<Any>, FuelError>> {
    val realData = data ?: HashMap<String, Any?>()
    LocationTracker.getLastLocation()?.let {
        if (LocationTracker.hasLocation) {
            realData["lat"] = it.latitude
            realData["lng"] = it.longitude
        }
    }
    return withContext(Dispatchers.IO) {
        // Parsing goes through awaitWithdrawApplyResponse, so the payload stays untyped Any.
        url.httpPost(realData.toList()).awaitWithdrawApplyResponse()
    }
}
