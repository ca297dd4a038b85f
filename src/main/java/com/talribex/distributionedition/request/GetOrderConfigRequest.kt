/*
 * Posts the optional parameter map, plus the last known coordinates when available, to url on the
 * IO dispatcher and parses the JSON reply into a ResponseBean of OrderConfigBean. The parsed
 * result goes to handleResult, and execute returns that call's value. An optional loading dialog
 * on the current activity brackets the request.
 */
package com.talribex.distributionedition.request

import app.location.LocationTracker
import app.util.getCurrentActivity
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import com.talribex.distributionedition.bean.OrderConfigBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class GetOrderConfigRequest(
    private val showLoadingBar: Boolean,
    private val hint: String,
    private val data: HashMap<String, Any>?,
    private val url: String
) {
    suspend fun execute() = coroutineScope {

        if (showLoadingBar) getCurrentActivity()?.showLoadingDialog(hint)

        val result = withContext(Dispatchers.IO) {
            (data ?: HashMap()).apply {
                // When data is non-null, lat and lng are written into the caller's own map.
                // Coordinates are added only if a last location exists and hasLocation() is also
                // true.
                LocationTracker.getLastLocation()?.takeIf { LocationTracker.hasLocation() }?.let {
                    put("lat", it.latitude)
                    put("lng", it.longitude)
                }
            }.run {
                url.httpPost(toList())
            }.awaitResponseResult(object : ResponseDeserializable<ResponseBean<OrderConfigBean>> {
                override fun deserialize(response: Response): ResponseBean<OrderConfigBean> {
                    // Builds the generic ResponseBean type for Gson, because a plain class token
                    // loses the type argument to erasure.
                    val type = ParameterizedTypeImpl(OrderConfigBean::class.java)
                    return getGson().fromJson(String(response.data), type)
                }
            })
        }

        if (showLoadingBar) getCurrentActivity()?.dismissLoadingDialog()

        handleResult(result)

    }
}
