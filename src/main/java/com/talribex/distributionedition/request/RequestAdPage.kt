/*
 * Posts parameters to a caller-given URL and returns the parsed ad response through handleResult.
 * An optional loading dialog on the current activity brackets the call. The last known location is
 * appended when available, and the body is decoded as UTF-8 JSON into a ResponseBean of AdBean.
 */
package com.talribex.distributionedition.request

import app.location.LocationTracker
import app.util.getCurrentActivity
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import com.talribex.distributionedition.bean.AdBean
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun getAdPage(
    showLoadingBar: Boolean,
    hint: String,
    data: HashMap<String, Any>?,
    url: String
): ResponseBean<AdBean>? {
    if (showLoadingBar) {
        getCurrentActivity()?.showLoadingDialog(hint)
    }

    //有定位就传入
    var triple = withContext(Dispatchers.IO) {
        // A non-null caller map is used as is, so it still holds the lat and lng keys after the
        // call.
        val realData = data ?: HashMap()
        LocationTracker.getLastLocation()?.takeIf { LocationTracker.hasLocation() }?.let {
            realData["lat"] = it.latitude
            realData["lng"] = it.longitude
        }
        // Each map entry becomes one parameter pair.
        val request = url.httpPost(realData.toList())
        val deserializer = object : ResponseDeserializable<ResponseBean<AdBean>> {
            override fun deserialize(response: Response): ResponseBean<AdBean> {
                val json = response.data.toString(Charsets.UTF_8)
                return gson.fromJson(json, ParameterizedTypeImpl(AdBean::class.java))
            }
        }
        withContext(Dispatchers.IO) { request.awaitResponseResult(deserializer) }
    }

    if (showLoadingBar) {
        getCurrentActivity()?.dismissLoadingDialog()
    }

    return handleResult(triple)
}
