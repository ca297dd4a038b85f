/*
 * Posts form parameters to the given url on the IO dispatcher, adding latitude and longitude when
 * LocationTracker both holds a last location and reports one available. StatisticsDayDeserializer
 * turns the reply into a ResponseBean of StatisticsBean, which handleResult then processes. The
 * optional loading dialog on the current activity is shown before the request and closed after the
 * request returns.
 */
package com.talribex.distributionedition.request

import app.location.LocationTracker
import app.util.currentActivity
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import com.talribex.distributionedition.bean.StatisticsBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun statisticsDayRequest(
    showLoadingBar: Boolean,
    hint: String?,
    data: HashMap<String, Any?>?,
    url: String
): ResponseBean<StatisticsBean> {
    // With showLoadingBar false, no dialog is opened or dismissed, and hint is not used.
    if (showLoadingBar) currentActivity?.showLoadingDialog(hint)
    val ret = withContext(Dispatchers.IO) {
        (data ?: HashMap()).apply {
            // Attach the last known position only while it is marked as available
            LocationTracker.lastLocation?.let { latLng ->
                if (LocationTracker.hasLocation()) {
                    // The coordinates are written into the caller's own map when one is given, so
                    // it keeps them afterwards.
                    this["lat"] = latLng.latitude
                    this["lng"] = latLng.longitude
                }
            }
        }.run {
            // Each map entry becomes one name/value pair, so null values are passed along as pairs
            // too.
            val request = url.httpPost(toList())
            val deserializer = StatisticsDayDeserializer()
            withContext(Dispatchers.IO) {
                request.awaitResponseResult(deserializer)
            }
        }
    }
    // Dismissal happens before handleResult runs, so the dialog is already closed when the result
    // is processed.
    if (showLoadingBar) currentActivity?.dismissLoadingDialog()
    return ret.handleResult()
}
