/*
 * Posts form parameters to url on the IO dispatcher, adding the last known coordinates, decodes
 * the reply as ResponseBean<WithdrawInitBean> and returns it through handleResult; when
 * showLoadingBar is set, a loading dialog on the current activity is shown before the call and
 * dismissed after it.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import com.talribex.distributionedition.bean.WithdrawInitBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.location.LocationTracker
import app.util.currentActivity

suspend fun withdrawInitRequest(
    showLoadingBar: Boolean,
    hint: String?,
    data: HashMap<String, Any?>?,
    url: String
): ResponseBean<WithdrawInitBean> {
    if (showLoadingBar) {
        currentActivity?.showLoadingDialog(hint)
    }
    val result = withContext(Dispatchers.IO) {
        // A non-null data map is used as is, so the caller's own map gains lat and lng.
        val paramsNew = data ?: hashMapOf()
        LocationTracker.lastLocation?.let {
            // Coordinates are added only if hasLocation is also true.
            if (LocationTracker.hasLocation) {
                paramsNew["lat"] = it.latitude
                paramsNew["lng"] = it.longitude
            }
        }
        return@withContext paramsNew.run {
            val request = url.httpPost(this.toList())
            val deserializer = GsonDeserializer.builder<WithdrawInitBean>()
            // The response is awaited on the IO dispatcher
            withContext(Dispatchers.IO) {
                request.awaitResponseResult(deserializer)
            }
        }
    }
    if (showLoadingBar) {
        currentActivity?.dismissLoadingDialog()
    }
    return result.handleResult()
}
