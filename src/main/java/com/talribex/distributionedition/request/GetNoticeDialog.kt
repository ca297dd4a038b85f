/*
 * Posts form data to a URL and returns the parsed notice reply, adding the current location when
 * one is known. It can show a loading dialog on the current activity while the call runs.
 */
package com.talribex.distributionedition.request

import app.location.LocationTracker
import app.util.getCurrentActivity
import com.github.kittinunf.fuel.httpPost
import com.talribex.distributionedition.bean.NoticeBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun getNoticeDialog(
    showLoadingBar: Boolean,
    hint: String,
    data: HashMap<String, Any>? = null,
    url: String,
): ResponseBean<NoticeBean> {

    if (showLoadingBar) {
        getCurrentActivity()?.showLoadingDialog(hint)
    }
    val triple = withContext(Dispatchers.IO) {

        // A map passed in by the caller is changed in place, so lat and lng stay in it afterwards.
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
    // The dialog is only dismissed when it was shown.
    if (showLoadingBar) {
        getCurrentActivity()?.dismissLoadingDialog()
    }
    return handleResult(triple)
}
