/*
 * Posts a withdraw-list request and returns the reply parsed into a ResponseBean of WithdrawBean.
 * If asked, a loading dialog is shown on the current activity, the parameters are built and sent
 * on the IO dispatcher, and the resulting triple goes to handleResult after the dialog is
 * dismissed.
 */
package com.talribex.distributionedition.request

import app.location.LocationTracker
import app.util.getCurrentActivity
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import com.talribex.distributionedition.bean.WithdrawBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 提现列表
suspend fun handleWithdrawListRequest(showLoadingBar: Boolean, hint: String, data: HashMap<String, Any>?, url: String): ResponseBean<WithdrawBean>? {
    if (showLoadingBar) {
        getCurrentActivity()?.showLoadingDialog(hint)
    }
    val triple = withContext(Dispatchers.IO) {
        var map = data
        if (map == null) {
            // A null map becomes an empty one, so the request still carries the location fields
            // when a location is known.
            map = HashMap()
        }
        // Attach the last known position only while a location is available
        val location = LocationTracker.getLastLocation()?.takeIf { LocationTracker.hasLocation() }
        location?.let {
            map.put("lat", it.latitude)
            map.put("lng", it.longitude)
        }
        // The map entries are sent as POST parameter pairs.
        url.httpPost(map.toList())
                .awaitResponseResult(object : ResponseDeserializable<ResponseBean<WithdrawBean>> {
                    override fun deserialize(response: Response): ResponseBean<WithdrawBean> {
                        val data = String(response.data)
                        // ParameterizedTypeImpl supplies the bean type that gson uses to parse the
                        // body.
                        return gson.fromJson(data, ParameterizedTypeImpl(WithdrawBean::class.java))
                    }
                })
    }
    if (showLoadingBar) {
        getCurrentActivity()?.dismissLoadingDialog()
    }
    return handleResult(triple)
}
