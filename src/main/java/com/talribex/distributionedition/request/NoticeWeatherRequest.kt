/*
 * Sends a POST to the given url with the caller's parameters plus the last known latitude and
 * longitude, then decodes the JSON body into a ResponseBean of NoticeBean. The request runs on the
 * IO dispatcher while the caller suspends. An optional loading dialog on the current activity is
 * shown before the request and dismissed after it. The raw result is then passed to handleResult.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import com.talribex.distributionedition.bean.NoticeBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.location.LocationTracker
import app.util.getCurrentActivity

suspend fun fetchNoticeWeather(showLoadingBar: Boolean, hint: String, data: HashMap<String, Any>?, url: String): ResponseBean<NoticeBean> {
    if (showLoadingBar) getCurrentActivity()?.showLoadingDialog(hint)
    val triple = withContext(Dispatchers.IO) {
       withContext(Dispatchers.IO) {
            // Attach the last known position when one is available
            (data ?: hashMapOf()).apply {
                // The position is added only when a last location exists and hasLocation() is
                // true. A non-null data map is changed in place, so any lat or lng keys the caller
                // already set are overwritten.
                LocationTracker.getLastLocation()?.takeIf { LocationTracker.hasLocation() }?.also {
                    put("lat", it.latitude)
                    put("lng", it.longitude)
                }
            }.let {
                url.httpPost(it.toList()).awaitResponseResult(
                    object : ResponseDeserializable<ResponseBean<NoticeBean>> {
                        override fun deserialize(response: Response): ResponseBean<NoticeBean> {
                            return gson.fromJson(
                                String(response.data),
                                ParameterizedTypeImpl(NoticeBean::class.java)
                            )
                        }
                    })
            }

        }
    }
    if (showLoadingBar) getCurrentActivity()?.dismissLoadingDialog()
    return triple.handleResult()
}
