/*
 * Posts form data to the given url and decodes the reply into a ResponseBean of RatingRecordBean,
 * showing a loading dialog around the call when asked. The map gains lat and lng when
 * LocationTracker reports a fix. It is then sent with Fuel on the IO dispatcher and parsed by
 * gson. The request, response and result triple goes to handleResult after the dialog is
 * dismissed.
 */
package com.talribex.distributionedition.request

import app.util.currentActivity
import app.location.LocationTracker
import com.talribex.distributionedition.bean.RatingRecordBean
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ratingRecord(showLoadingBar: Boolean, hint: String, data: HashMap<String, Any?>?, url: String): ResponseBean<RatingRecordBean>? {
    if (showLoadingBar) currentActivity?.showLoadingDialog(hint)
    val triple = withContext(Dispatchers.IO) {
        var dataParam = data
        // A null map is replaced with an empty one, while a non-null map is the caller's own and
        // gains the lat and lng entries.
        if (dataParam == null) {
            dataParam = HashMap()
        }
        // Attach the last known location only while a valid fix is available
        var lastLocation = LocationTracker.lastLocation
        if (lastLocation != null) {
            if (!LocationTracker.hasLocation())
                lastLocation = null
            if (lastLocation != null) {
                dataParam["lat"] = lastLocation.latitude
                dataParam["lng"] = lastLocation.longitude
            }
        }

        withContext(Dispatchers.IO) {
            // toList turns the map into key-value pairs that Fuel sends as POST parameters.
            url.httpPost(dataParam.toList()).awaitResponseResult(
                object : ResponseDeserializable<ResponseBean<RatingRecordBean>> {
                    override fun deserialize(response: Response): ResponseBean<RatingRecordBean> {
                        return gson.fromJson<ResponseBean<RatingRecordBean>>(
                            String(response.data),
                            ParameterizedTypeImpl(RatingRecordBean::class.java)
                        )
                    }
                })
        }
    }
    if (showLoadingBar) currentActivity?.dismissLoadingDialog()
    return handleResult(triple)
}
