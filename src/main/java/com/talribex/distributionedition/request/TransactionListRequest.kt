/*
 * Sends a POST request for the transaction list and parses the reply into a ResponseBean of
 * TransactionBean. It can show a loading dialog first. The network work runs on the IO dispatcher.
 * The dialog is dismissed after that work resumes, and the parsed result is then passed to
 * handleResult.
 */
package com.talribex.distributionedition.request

import app.location.LocationTracker
import app.util.getCurrentActivity
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import com.talribex.distributionedition.bean.TransactionBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 交易列表
 */
suspend fun handleTransactionListRequest(
    showLoadingBar: Boolean,
    hint: String,
    data: HashMap<String, Any>?,
    url: String,
): ResponseBean<TransactionBean> {
    if (showLoadingBar)
        getCurrentActivity()?.showLoadingDialog(hint)


    val result = withContext(Dispatchers.IO) {
        // A non-null data map is written to directly, so the caller's own map gains lat and lng. A
        // null map is replaced with a fresh empty one.
        val requestBody = (data ?: hashMapOf())
        // Attach the current position only when a location fix is available
        LocationTracker.getLastLocation()?.takeIf {
            LocationTracker.hasLocation()
        }?.let { location ->
            requestBody["lat"] = location.latitude
            requestBody["lng"] = location.longitude
        }

        // The map entries become a list of key-value pairs that Fuel sends as POST parameters. The
        // call suspends until the reply arrives.
        url.httpPost(requestBody.toList())
            .awaitResponseResult(object : ResponseDeserializable<ResponseBean<TransactionBean>> {
                override fun deserialize(response: Response): ResponseBean<TransactionBean> {
                    // Kotlin's String(ByteArray) decodes the body bytes as UTF-8.
                    val json = String(response.data)
                    return gson.fromJson<ResponseBean<TransactionBean>>(json, ParameterizedTypeImpl(TransactionBean::class.java))
                }
            })
    }

    // This runs only after the IO block returns, so the dialog stays up for the whole request.
    if (showLoadingBar)
        getCurrentActivity()?.dismissLoadingDialog()


    return handleResult(result)
}
