/*
 * Sends a delivery request by posting form parameters to the URL, adding lat and lng when a
 * location is known. The JSON reply is parsed into a ResponseBean whose payload is not bound to a
 * bean class. An optional loading dialog is shown before the IO work and dismissed in finally.
 * handleResult then turns the request, response and result triple into the return value.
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
 * 投递请求
 */
suspend fun delivery(
    showLoadingBar: Boolean,
    hint: String,
    data: HashMap<String, Any>?,
    url: String
): ResponseBean<Any> {
    // The dialog is dismissed on the activity that showed it, also when the request throws or is cancelled.
    val loadingActivity = getCurrentActivity()
    if (showLoadingBar) {
        loadingActivity?.showLoadingDialog(hint)
    }

    val resultTriple = try { withContext(Dispatchers.IO) {

        // A given data map is written to directly, so the caller's map also gains lat and lng.
        val dataParams = data ?: HashMap()

        // 有定位时附带经纬度
        val lastLoc = LocationTracker.getLastLocation()
        lastLoc?.takeIf { LocationTracker.hasLocation() }?.apply {
            dataParams["lat"] = latitude
            dataParams["lng"] = longitude
        }

        val request = url.httpPost(dataParams.toList())
        // With Any as the type argument, the reply is parsed without a concrete payload class.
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
    } } finally {
        if (showLoadingBar) {
            loadingActivity?.dismissLoadingDialog()
        }
    }
    // Runs only after finally has dismissed the dialog. If the request throws, this line is
    // skipped and the exception propagates.
    return handleResult(resultTriple)
}
