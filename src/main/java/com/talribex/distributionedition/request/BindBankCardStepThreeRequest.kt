/*
 * Posts form data to a URL, adding the last known coordinates when there are any, and parses the
 * reply into a ResponseBean. The request runs on the IO dispatcher, an optional loading dialog is
 * shown before it and dismissed after it, and handleResult turns the triple into the return value.
 */
package com.talribex.distributionedition.request

import app.location.LocationTracker
import app.util.getCurrentActivity
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun bindBankCardStepThreeRequest(showLoadingBar: Boolean, hint: String?, data: HashMap<String, Any?>?, url: String): ResponseBean<Any>? {
    if (showLoadingBar) {
        getCurrentActivity()?.showLoadingDialog(hint)
    }
    val triple = withContext(Dispatchers.IO) {
        // A non-null data is the caller's own map, so lat and lng get written into it as well;
        // null starts from an empty map.
        val map = data ?: hashMapOf()
        // 有定位时附带经纬度
        LocationTracker.lastLocation?.takeIf { LocationTracker.hasLocation }?.run {
            map["lat"] = latitude
            map["lng"] = longitude
        }
        url.httpPost(map.toList())
            .let { request ->
                withContext(Dispatchers.IO) {
                    request
                        .awaitResponseResult(object : ResponseDeserializable<ResponseBean<Any>> {
                            override fun deserialize(response: Response): ResponseBean<Any> {
                                // Kotlin's String(ByteArray) decodes the body as UTF-8 before gson
                                // parses it.
                                return gson.fromJson<ResponseBean<Any>>(String(response.data), ParameterizedTypeImpl(Any::class.java))
                            }
                        })
                }
            }
    }
    if (showLoadingBar) {
        getCurrentActivity()?.dismissLoadingDialog()
    }
    return handleResult(triple)
}
