/*
 * Sends a POST form request built from the given fields plus the last known latitude and
 * longitude, optionally behind a loading dialog, and returns the JSON reply parsed into a
 * ResponseBean. Control runs from showing the dialog, through building and awaiting the request on
 * the IO dispatcher, to dismissing the dialog, and then hands the outcome to handleResult.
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
 * @param data 参数 <name -> value>
 * @param url http地址 (POST)
 */
suspend fun modifyEmergencyContactSync(
    showLoadingBar: Boolean, hint: String?, data: HashMap<String, Any?>?, url: String
): ResponseBean<Any> {
    if (showLoadingBar) {
        getCurrentActivity()?.showLoadingDialog(hint)
    }
    val result = withContext(Dispatchers.IO) {
        // Attach the last known position only while a location is available
        url.httpPost((data ?: hashMapOf()).apply {
            // A non-null data map is changed in place, so the caller's own map gains lat and lng
            // entries and loses any earlier values under those keys; with null data only the
            // location fields are sent, or no fields at all.
            LocationTracker.getLastLocation()?.takeIf { LocationTracker.hasLocation() }
                ?.let {
                    this["lat"] = it.latitude
                    this["lng"] = it.longitude
                }
        }.toList()).let { request ->
            withContext(Dispatchers.IO) {
                request.awaitResponseResult(object : ResponseDeserializable<ResponseBean<Any>> {
                    override fun deserialize(response: Response): ResponseBean<Any> {
                        // The body is decoded as UTF-8 and given to Gson with Any as the type
                        // argument.
                        return gson.fromJson(
                            String(response.data, Charsets.UTF_8),
                            ParameterizedTypeImpl(Any::class.java)
                        )
                    }
                })
            }
        }
    }
    if (showLoadingBar) {
        getCurrentActivity()?.dismissLoadingDialog()
    }
    return result.handleResult()
}
