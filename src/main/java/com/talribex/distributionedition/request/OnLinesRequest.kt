/*
 * Does the same location-tagged POST as fetchNoticeWeather, but parses the reply with Any as the
 * payload type, so the caller must interpret the data itself. The request runs on the IO
 * dispatcher, an optional loading dialog is shown before it and dismissed after it, and the result
 * passes through handleResult.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.location.LocationTracker
import app.util.getCurrentActivity

/**
 * 发请请求
 */
inline suspend fun fetchOnLines(showLoadingBar: Boolean, hint: String, data: HashMap<String, Any>?, url: String): ResponseBean<Any> {
    if (showLoadingBar) getCurrentActivity()?.showLoadingDialog(hint)
    val triple = withContext(Dispatchers.IO) {
        withContext(Dispatchers.IO) {
            // Attach the last known position when one is available
            (data ?: hashMapOf()).apply {
                // Latitude and longitude are added only if both a last location and hasLocation()
                // are present; when data is non-null, the caller's own map receives them.
                LocationTracker.getLastLocation()?.takeIf { LocationTracker.hasLocation() }?.also {
                    put("lat", it.latitude)
                    put("lng", it.longitude)
                }
            }.let {
                url.httpPost(it.toList()).awaitResponseResult(
                    object : ResponseDeserializable<ResponseBean<Any>> {
                        override fun deserialize(response: Response): ResponseBean<Any> {
                            // String(response.data) decodes the bytes with the platform default
                            // charset, and Any::class.java binds no concrete payload class here.
                            return gson.fromJson(
                                String(response.data),
                                ParameterizedTypeImpl(Any::class.java)
                            )
                        }
                    })
            }
        }
    }
    if (showLoadingBar) getCurrentActivity()?.dismissLoadingDialog()
    return triple.handleResult()
}
