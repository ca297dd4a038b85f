/*
 * Posts a transaction detail query made from the caller's parameters, plus the last known latitude
 * and longitude when the tracker reports one. The JSON reply is decoded with Gson. Building and
 * awaiting the request run on the IO dispatcher, optionally between showing and dismissing the
 * current activity's loading dialog. The result goes through handleResult.
 */
package com.talribex.distributionedition.request

import app.location.LocationTracker
import app.util.currentActivity
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import com.talribex.distributionedition.bean.TransactionDetailBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun transactionDetailRequest(
    showLoadingBar: Boolean,
    hint: String,
    data: HashMap<String, Any>?,
    url: String
): ResponseBean<TransactionDetailBean> {
    if (showLoadingBar) {
        currentActivity?.showLoadingDialog(hint)
    }

    val result = withContext(Dispatchers.IO) {
        // When data is null, a fresh map is used. A non-null map is changed in place, so the
        // caller's own map gains lat and lng.
        val params = data ?: hashMapOf()

        // Attach the current position when one is available
        LocationTracker.lastLocation
            ?.takeIf { LocationTracker.hasLocation() }
            ?.let {
                params["lat"] = it.latitude
                params["lng"] = it.longitude
            }

        // Each map entry becomes one form parameter pair.
        val request = url.httpPost(params.toList())
        val deserializer = object : ResponseDeserializable<ResponseBean<TransactionDetailBean>> {
            override fun deserialize(response: Response): ResponseBean<TransactionDetailBean> {
                return gson.fromJson<ResponseBean<TransactionDetailBean>>(
                    String(response.data),
                    ParameterizedTypeImpl(TransactionDetailBean::class.java)
                )
            }
        }
        withContext(Dispatchers.IO) {
            request.awaitResponseResult(deserializer)
        }
    }

    if (showLoadingBar) {
        currentActivity?.dismissLoadingDialog()
    }

    return handleResult(result)
}
