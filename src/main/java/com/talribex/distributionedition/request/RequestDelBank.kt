/*
 * Shows an optional loading dialog, then posts the given map as form parameters to url on the IO
 * dispatcher, adding lat and lng when a location is available. DelBankDeserializer decodes the
 * response, the dialog is dismissed, and the result goes to handleResult.
 */
package com.talribex.distributionedition.request

import app.location.LocationTracker
import app.util.getCurrentActivity
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun requestDelBank(
        isShowLoadingBar: Boolean,
        loadingBarHint: String,
        data: HashMap<String, Any>?,
        url: String
) = run {
    if (isShowLoadingBar) getCurrentActivity()?.showLoadingDialog(loadingBarHint)
    withContext(Dispatchers.IO) {
        (data ?: hashMapOf()).apply {
            // Attach the last known position only while a location is available
            LocationTracker.getLastLocation()?.run {
                if (LocationTracker.hasLocation()) {
                    put("lat", latitude)
                    put("lng", longitude)
                }
            }
        }.run {
            // A map passed in by the caller is changed in place, so it keeps the added lat and lng
            // keys after the call.
            url.httpPost(parameters = toList())
        }.awaitResponseResult(DelBankDeserializer())
    }.apply {
        if (isShowLoadingBar) getCurrentActivity()?.dismissLoadingDialog()
    }.handleResult()
}
