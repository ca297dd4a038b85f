/*
 * Fetches notices by posting form data, plus lat and lng when a location exists, and returns the
 * parsed reply via handleResult. The post and the location lookup run on the IO dispatcher, with
 * an optional loading dialog around them.
 */
package com.talribex.distributionedition.request

import app.location.LocationTracker
import app.util.getCurrentActivity
import com.github.kittinunf.fuel.httpPost
import com.talribex.distributionedition.bean.NoticeBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun getNoticeList(
    showLoadingBar: Boolean,
    hint: String,
    data: HashMap<String, Any>? = null,
    url: String,
): ResponseBean<NoticeBean> {
    if (showLoadingBar) {
        getCurrentActivity()?.showLoadingDialog(hint)
    }
    val triple = withContext(Dispatchers.IO) {

        // With no data given, a fresh map is used, so the body may hold only the location or
        // nothing.
        val map = data ?: HashMap()
        // Attach the last known location when one is available
        LocationTracker.getLastLocation()?.takeIf { LocationTracker.hasLocation() }
            ?.let { latLng ->
                map["lat"] = latLng.latitude
                map["lng"] = latLng.longitude
            }

        val request = url.httpPost(map.toList())
        request.awaitNoticeResponse()
    }
    if (showLoadingBar) {
        getCurrentActivity()?.dismissLoadingDialog()
    }
    return handleResult(triple)
}
