/*
 * Posts a form request for an SMS verification code, optionally showing a loading dialog on the
 * current activity while it runs. The caller's parameters, plus lat and lng when the location
 * tracker has a fix, are sent on the IO dispatcher. The body is parsed into a ResponseBean<Any>,
 * and the resulting request, response and result triple goes to handleResult, whose value is
 * returned.
 */
package com.talribex.distributionedition.request

import app.location.LocationTracker
import app.util.currentActivity
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.result.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 *  @Description 发送短信验证码
 */
suspend fun sendSmsCodeRequest(showLoadingBar: Boolean, hint: String, data: HashMap<String, Any>?, url: String): ResponseBean<Any>? {
    if (showLoadingBar) currentActivity?.showLoadingDialog(hint)
    val triple: Triple<Request, Response, Result<ResponseBean<Any>, FuelError>> = withContext(Dispatchers.IO) {
        // When data is non-null the caller's own map is used, so the lat and lng entries added
        // below remain in it after the call.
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
        val deserializer = object : ResponseDeserializable<ResponseBean<Any>> {
            override fun deserialize(response: Response): ResponseBean<Any> =
                    gson.fromJson(
                            String(response.data, Charsets.UTF_8),
                            ParameterizedTypeImpl(Any::class.java)
                    )
        }
        withContext(Dispatchers.IO) { request.awaitResponseResult(deserializer) }
    }
    // Runs only after the IO block has finished, so the dialog stays up for the whole round trip.
    if (showLoadingBar) currentActivity?.dismissLoadingDialog()
    return handleResult(triple)
}
