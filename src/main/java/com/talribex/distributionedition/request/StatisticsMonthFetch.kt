/*
 * Builds the monthly statistics POST from the caller's parameters, adding the tracker's last
 * position when it is usable. It then awaits the request on the IO dispatcher, decodes the body
 * with StatisticsMonthDeserializer and returns the request, response and result triple.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.talribex.distributionedition.bean.StatisticsListBean
import app.location.LocationTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StatisticsMonthFetch(
    private val data: HashMap<String, Any>?,
    private val url: String
) {
    suspend operator fun invoke(): Triple<Request, Response, Result<ResponseBean<StatisticsListBean>, FuelError>> {
        // A given map is used as it is, so lat and lng are written into the caller's own map; a
        // null map starts an empty one.
        val sendData = data ?: hashMapOf()
        // Attach the last known position only while the tracker reports it as usable
        var location = LocationTracker.getLastLocation()
        if (location != null && !LocationTracker.hasLocation()) location = null
        location?.let {
            sendData["lat"] = it.latitude
            sendData["lng"] = it.longitude
        }
        // Each map entry becomes one form parameter.
        val request = url.httpPost(sendData.toList())
        val deserializer = StatisticsMonthDeserializer()
        return withContext(Dispatchers.IO) {
            StatisticsMonthAwait(request, deserializer)()
        }
    }
}
