/*
 * Posts form data to a user-center URL on the IO dispatcher and returns Fuel's request, response
 * and result triple. ApiUserCenterDeserializer parses the body into a ResponseBean of
 * UserInfoBean.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import app.location.LocationTracker
import com.talribex.distributionedition.bean.UserInfoBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun userCenterFetch(data: HashMap<String, Any?>?, url: String): Triple<Request, Response, Result<ResponseBean<UserInfoBean>, FuelError>> {
    // A null map becomes an empty one. A non-null map is the caller's own, so the lat and lng
    // entries are written into it.
    val realData = data ?: HashMap<String, Any?>()
    LocationTracker.getLastLocation()?.let {
        // Coordinates are added only when a last location exists and hasLocation is true.
        // Otherwise only the caller's entries are posted.
        if (LocationTracker.hasLocation) {
            realData["lat"] = it.latitude
            realData["lng"] = it.longitude
        }
    }
    return withContext(Dispatchers.IO) {
        url.httpPost(realData.toList()).awaitResponseResult(ApiUserCenterDeserializer())
    }
}
