/*
 * Fetches wallet information the same way as the transaction list request: an optional loading
 * dialog, then a POST on the IO dispatcher with an optional location attached. The reply is parsed
 * into a ResponseBean of WalletBean. After the dialog is dismissed, the result goes through
 * handleResult.
 */
package com.talribex.distributionedition.request

import app.location.LocationTracker
import app.util.getCurrentActivity
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import com.talribex.distributionedition.bean.WalletBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 钱包信息
 */
suspend  fun handleWalletInfoRequest(
    showLoadingBar: Boolean,
    hint: String,
    data: HashMap<String, Any>?,
    url: String,
): ResponseBean<WalletBean > {
    // Nothing is shown when there is no current activity, because the safe call skips it.
    if (showLoadingBar)
        getCurrentActivity()?.showLoadingDialog(hint)

    val result = withContext(Dispatchers.IO) {
        val requestBody = (data ?: hashMapOf())
        // Attach the current position only when a location fix is available
        LocationTracker.getLastLocation()?.takeIf {
            // A position is attached only if a last location exists and the tracker also reports a
            // fix.
            LocationTracker.hasLocation()
        }?.let { location ->
            requestBody["lat"] = location.latitude
            requestBody["lng"] = location.longitude
        }

        url.httpPost(requestBody.toList())
            .awaitResponseResult(object : ResponseDeserializable<ResponseBean<WalletBean>> {
                override fun deserialize(response: Response): ResponseBean<WalletBean> {
                    val json = String(response.data)
                    // A class literal alone cannot describe ResponseBean<WalletBean> at runtime,
                    // so the inner bean class is wrapped in a separate Type object.
                    return gson.fromJson<ResponseBean<WalletBean>>(json, ParameterizedTypeImpl(WalletBean::class.java))
                }
            })
    }

    if (showLoadingBar)
        getCurrentActivity()?.dismissLoadingDialog()

    return handleResult(result)
}
