/*
 * Posts form parameters to a URL on the IO dispatcher, adding the last tracked coordinates when
 * the tracker reports a location, and passes the parsed Fuel result to handleResult. When
 * showLoadingBar is true, a loading dialog on the current activity is opened before the request
 * and dismissed after the result arrives.
 */
package com.talribex.distributionedition.request

import com.amap.api.maps.model.LatLng
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import app.location.LocationTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.util.getCurrentActivity

suspend fun submitDeviceTokenRequest(showLoadingBar : Boolean,
                                     hint : String?,
                                     data : HashMap<String,Any>?,
                                     url : String) : ResponseBean<Any>? {
    if(showLoadingBar) {
        getCurrentActivity()?.showLoadingDialog(hint)
    }
    val ret = withContext(Dispatchers.IO) {
        // A null data yields a fresh map; otherwise lat and lng are written into the caller's own
        // map.
        val params = data ?: HashMap()
        var location: LatLng? = LocationTracker.lastLocation
        // the location is only sent while the tracker reports it as valid
        location = if(location != null && LocationTracker.hasLocation()) location else null
        location?.let {
            params["lat"] = it.latitude
            params["lng"] = it.longitude
        }
        val request = url.httpPost(params.toList())
        val deserializer = object : ResponseDeserializable<ResponseBean<Any>>{
            override fun deserialize(response: Response): ResponseBean<Any> {
                // The body bytes are decoded with the platform default charset, and gson parses
                // them into a ResponseBean over Any.
                return gson.fromJson(String(response.data),ParameterizedTypeImpl(Any::class.java))
            }
        }
        withContext(Dispatchers.IO) {
            request.awaitResponseResult(deserializer)
        }
    }
    if(showLoadingBar) {
        getCurrentActivity()?.dismissLoadingDialog()
    }
    return handleResult(ret)
}
