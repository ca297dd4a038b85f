/*
 * Posts form parameters to a url, adds the device's last known coordinates when available, and
 * decodes the JSON reply into a ResponseBean<Any>. An optional loading dialog on the current
 * activity brackets the call. The network work runs on the IO dispatcher, and the raw Fuel result
 * goes to handleResult for success, failure and error handling.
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

suspend fun joinUsRequest(
    showLoadingBar: Boolean,
    hint: String,
    data: HashMap<String, Any>?,
    url: String
): Any? {
    if (showLoadingBar) getCurrentActivity()?.showLoadingDialog(hint)
    val result = withContext(Dispatchers.IO) {

        // When data is given, this is the caller's own map, so lat and lng are written into it.
        val params = data ?: HashMap()
        // Attach the last known location only while it is still valid
        LocationTracker.getLastLocation()?.takeIf { LocationTracker.hasLocation() }?.let {
            params["lat"] = it.latitude
            params["lng"] = it.longitude
        }
        val request = url.httpPost(params.toList())
        val deserializable = object : ResponseDeserializable<ResponseBean<Any>> {
            override fun deserialize(response: Response): ResponseBean<Any> {
                return gson.fromJson(
                    String(response.data, Charsets.UTF_8),
                    ParameterizedTypeImpl(Any::class.java)
                )
            }
        }
        withContext(Dispatchers.IO) {
            request.awaitResponseResult(deserializable)
        }
    }
    //成功、失败、异常 处理
    if (showLoadingBar) getCurrentActivity()?.dismissLoadingDialog()

    return handleResult(result)

}
