/*
 * Sends a POST to url carrying the optional parameter map plus the last known latitude and
 * longitude, then parses the JSON body into a ResponseBean of OrderCountBean. That result goes to
 * handleResult, whose value execute returns. The network and parse work runs on the IO dispatcher,
 * and a loading dialog showing hint can cover it.
 */
package com.talribex.distributionedition.request

import app.location.LocationTracker
import app.util.getCurrentActivity
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import com.talribex.distributionedition.bean.OrderCountBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class GetOrderCountRequest(
    private val showLoadingBar: Boolean,
    private val hint: String,
    private val data: HashMap<String, Any>?,
    private val url: String
) {
    suspend fun execute() = coroutineScope {

        // The dialog is shown before the switch to IO and dismissed only after withContext
        // returns, so it stays up for the whole request.
        if (showLoadingBar) getCurrentActivity()?.showLoadingDialog(hint)

        val result = withContext(Dispatchers.IO) {
            (data ?: HashMap()).apply {
                // A null data yields a fresh empty map. Otherwise lat and lng are put into the
                // caller's own map, and only when a location exists and hasLocation() agrees.
                LocationTracker.getLastLocation()?.takeIf { LocationTracker.hasLocation() }?.let {
                    put("lat", it.latitude)
                    put("lng", it.longitude)
                }
            }.run {
                url.httpPost(toList())
            }.awaitResponseResult(object : ResponseDeserializable<ResponseBean<OrderCountBean>> {
                override fun deserialize(response: Response): ResponseBean<OrderCountBean> {
                    val type = ParameterizedTypeImpl(OrderCountBean::class.java)
                    // The response bytes are decoded as UTF-8 by Kotlin's String constructor
                    // before Gson reads them.
                    return getGson().fromJson(String(response.data), type)
                }
            })
        }

        if (showLoadingBar) getCurrentActivity()?.dismissLoadingDialog()

        handleResult(result)

    }
}
