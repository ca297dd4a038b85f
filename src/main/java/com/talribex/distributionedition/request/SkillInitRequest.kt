/*
 * Posts a skill initialisation request as form pairs and parses the body into a
 * ResponseBean<SkillBean>. Both overloads follow the same steps: use the caller's map or a new
 * one, add lat and lng when LocationTracker has a fix, post on the IO dispatcher, then parse the
 * body with gson. The first overload returns the raw request, response and result triple. The
 * second wraps the call in a loading dialog and returns what handleResult makes of that triple.
 */
package com.talribex.distributionedition.request

import app.location.LocationTracker
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.result.Result
import com.talribex.distributionedition.bean.SkillBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.amap.api.maps.model.LatLng
import app.util.getCurrentActivity

/**
 * Shows no dialog and does no result handling; any FuelError stays inside the returned Result for
 * the caller to inspect.
 */
suspend fun skillInitRequest(data: HashMap<String, Any>?, url: String): Triple<Request, Response, Result<ResponseBean<SkillBean>, FuelError>> =
        withContext(Dispatchers.IO) {
            // As in the other overload, a non-null data map is written to directly, so the caller
            // sees the added coordinates.
            val params: HashMap<String, Any> = data ?: hashMapOf()
            // Attach the last known position only when a location fix is available
            LocationTracker.getLastLocation()?.let { l ->
                if (LocationTracker.hasLocation()) {
                    params["lat"] = l.latitude
                    params["lng"] = l.longitude
                }
            }
            val request = url.httpPost(params.toList())
            // Parses the UTF-8 body into a ResponseBean with the shared gson instance
            val deserializer = object : ResponseDeserializable<ResponseBean<SkillBean>> {
                override fun deserialize(response: Response): ResponseBean<SkillBean> =
                        gson.fromJson(
                                String(response.data, Charsets.UTF_8),
                                ParameterizedTypeImpl(SkillBean::class.java)
                        )
            }
            withContext(Dispatchers.IO) { request.awaitResponseResult(deserializer) }
        }

/**
 * Here hint is nullable and is passed to showLoadingDialog as it is.
 */
suspend fun skillInitRequest(showLoadingBar : Boolean,
                             hint : String?,
                             data : HashMap<String,Any>?,
                             url : String) : ResponseBean<SkillBean>? {
    if(showLoadingBar) {
        getCurrentActivity()?.showLoadingDialog(hint)
    }
    val ret = withContext(Dispatchers.IO) {
        val params = data ?: HashMap()
        // Reads the lastLocation property as a LatLng, while the first overload calls
        // getLastLocation().
        var location: LatLng? = LocationTracker.lastLocation
        // the location is only sent while the tracker reports it as valid
        location = if(location != null && LocationTracker.hasLocation()) location else null
        location?.let {
            params["lat"] = it.latitude
            params["lng"] = it.longitude
        }
        val request = url.httpPost(params.toList())
        val deserializer = object : ResponseDeserializable<ResponseBean<SkillBean>>{
            override fun deserialize(response: Response): ResponseBean<SkillBean> {
                // Decodes the bytes with the platform default charset, whereas the first overload
                // names UTF-8 explicitly.
                return gson.fromJson(String(response.data),ParameterizedTypeImpl(SkillBean::class.java))
            }
        }
        withContext(Dispatchers.IO) {
            request.awaitResponseResult(deserializer)
        }
    }
    // The dialog is dismissed only once the IO block has returned its triple.
    if(showLoadingBar) {
        getCurrentActivity()?.dismissLoadingDialog()
    }
    // The triple is passed to handleResult, and its value, which may be null, is returned.
    return handleResult(ret)
}
