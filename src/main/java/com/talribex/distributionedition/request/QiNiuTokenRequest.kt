/*
 * Fetches a ResponseBean of QiNiuBean by posting the given parameters, plus the latest latitude
 * and longitude when the tracker has a location, to the url on the IO dispatcher. If
 * showLoadingBar is true, a dialog with the hint covers the request and is dismissed after the
 * response, before handleResult converts the Fuel triple.
 */
package com.talribex.distributionedition.request

import app.location.LocationTracker
import app.util.getCurrentActivity
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import com.talribex.distributionedition.bean.QiNiuBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun getQiNiuToken(showLoadingBar: Boolean, hint: String, data: HashMap<String, Any?>?, url: String): ResponseBean<QiNiuBean> {
    if (showLoadingBar) {
        getCurrentActivity()?.showLoadingDialog(hint)
    }

    val triple = withContext(Dispatchers.IO) {
        // A null data yields a fresh map, so the position can still be attached.
        val params = data ?: hashMapOf()
        // Attach the last known position only while location is available
        LocationTracker.getLastLocation()?.takeIf { LocationTracker.hasLocation() }?.let {
            params["lat"] = it.latitude
            params["lng"] = it.longitude
        }
        val request = url.httpPost(params.toList())
        withContext(Dispatchers.IO) {
            request.awaitResponseResult(object : ResponseDeserializable<ResponseBean<QiNiuBean>> {
                // Kotlin's String(ByteArray) decodes the body as UTF-8 before gson parses it.
                override fun deserialize(response: Response): ResponseBean<QiNiuBean> {
                    return gson.fromJson(String(response.data), ParameterizedTypeImpl(QiNiuBean::class.java))
                }
            })
        }
    }
    if (showLoadingBar) {
        getCurrentActivity()?.dismissLoadingDialog()
    }
    return handleResult(triple)
}
