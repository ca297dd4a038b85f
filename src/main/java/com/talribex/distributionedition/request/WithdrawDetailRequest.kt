/*
 * Posts a withdraw-detail request and returns the reply parsed into a ResponseBean of
 * TransactionDetailBean. If asked, a loading dialog is shown on the current activity, the
 * parameters are built and sent on the IO dispatcher, and the resulting triple goes to
 * handleResult after the dialog is dismissed.
 */
package com.talribex.distributionedition.request

import app.location.LocationTracker
import app.util.getCurrentActivity
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import com.talribex.distributionedition.bean.TransactionDetailBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 提现详情
suspend fun handleWithdrawDetailRequest(showLoadingBar: Boolean, hint: String, data: HashMap<String, Any>?, url: String): ResponseBean<TransactionDetailBean>? {
    if (showLoadingBar) {
        getCurrentActivity()?.showLoadingDialog(hint)
    }
    // Suspends until the POST completes, so the dialog stays up for the whole call.
    val triple = withContext(Dispatchers.IO) {
        // A caller-supplied map is used as is, so lat and lng are written into the caller's own
        // map.
        var map = data
        if (map == null) {
            map = HashMap()
        }
        // Attach the last known position only while a location is available
        val location = LocationTracker.getLastLocation()?.takeIf { LocationTracker.hasLocation() }
        location?.let {
            map.put("lat", it.latitude)
            map.put("lng", it.longitude)
        }
        url.httpPost(map.toList())
                .awaitResponseResult(object : ResponseDeserializable<ResponseBean<TransactionDetailBean>> {
                    override fun deserialize(response: Response): ResponseBean<TransactionDetailBean> {
                        // Decodes the body bytes with the platform default charset before gson
                        // parses them.
                        val data = String(response.data)
                        return gson.fromJson(data, ParameterizedTypeImpl(TransactionDetailBean::class.java))
                    }
                })
    }
    if (showLoadingBar) {
        getCurrentActivity()?.dismissLoadingDialog()
    }
    return handleResult(triple)
}
