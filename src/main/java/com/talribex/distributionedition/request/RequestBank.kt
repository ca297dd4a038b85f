/*
 * Sends a POST to the given URL and returns the bank response after handleResult has examined the
 * Fuel result triple. When asked, a loading dialog with the hint text is shown on the current
 * activity before the request and dismissed once the awaited result arrives.
 */
package com.talribex.distributionedition.request

import app.location.LocationTracker
import app.util.getCurrentActivity
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import com.talribex.distributionedition.bean.BankBean
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun getBank(
    showLoadingBar: Boolean,
    hint: String,
    data: HashMap<String, Any>?,
    url: String
): ResponseBean<BankBean>? {
    if (showLoadingBar) {
        getCurrentActivity()?.showLoadingDialog(hint)
    }

    //有定位就传入
    var triple = withContext(Dispatchers.IO) {
        val realData = data ?: HashMap()
        // Coordinates are added only if a last location exists and the tracker reports having one;
        // otherwise the parameters go unchanged.
        LocationTracker.getLastLocation()?.takeIf { LocationTracker.hasLocation() }?.let {
            realData["lat"] = it.latitude
            realData["lng"] = it.longitude
        }
        val request = url.httpPost(realData.toList())
        val deserializer = object : ResponseDeserializable<ResponseBean<BankBean>> {
            override fun deserialize(response: Response): ResponseBean<BankBean> {
                val json = response.data.toString(Charsets.UTF_8)
                // The body is read as UTF-8 JSON with BankBean as the type argument.
                return gson.fromJson(json, ParameterizedTypeImpl(BankBean::class.java))
            }
        }
        withContext(Dispatchers.IO) { request.awaitResponseResult(deserializer) }
    }

    if (showLoadingBar) {
        getCurrentActivity()?.dismissLoadingDialog()
    }

    return handleResult(triple)
}
