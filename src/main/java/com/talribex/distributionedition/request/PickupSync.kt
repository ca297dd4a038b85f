/*
 * Posts form fields, with the last known coordinates appended, to the given url and parses the
 * JSON reply into a ResponseBean. It can show a loading dialog with the hint on the current
 * activity before the IO-dispatched request and dismiss it after the reply arrives, and then it
 * passes the outcome to handleResult.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.location.LocationTracker
import app.util.getCurrentActivity

/**
 * @param data 参数 <name -> value>
 * @param url http地址 (POST)
 */
suspend fun pickupSync(
    showLoadingBar: Boolean, hint: String?, data: HashMap<String, Any?>?, url: String
): ResponseBean<Any> {
    if (showLoadingBar) {
        getCurrentActivity()?.showLoadingDialog(hint)
    }
    val result = withContext(Dispatchers.IO) {
        // Attach the last known position only while a location is available
        url.httpPost((data ?: hashMapOf()).apply {
            // Coordinates are added only when a last location exists and hasLocation reports true.
            // The entries go straight into the caller's map when data is non-null, replacing any
            // lat or lng it held.
            LocationTracker.getLastLocation()?.takeIf { LocationTracker.hasLocation() }
                ?.let {
                    this["lat"] = it.latitude
                    this["lng"] = it.longitude
                }
        }.toList()).let { request ->
            withContext(Dispatchers.IO) {
                request.awaitResponseResult(object : ResponseDeserializable<ResponseBean<Any>> {
                    override fun deserialize(response: Response): ResponseBean<Any> {
                        // Response bytes are read as UTF-8 text before parsing, with Any as the
                        // type argument.
                        return gson.fromJson(
                            String(response.data, Charsets.UTF_8),
                            ParameterizedTypeImpl(Any::class.java)
                        )
                    }
                })
            }
        }
    }
    // The dialog is dismissed only after the awaited request has returned.
    if (showLoadingBar) {
        getCurrentActivity()?.dismissLoadingDialog()
    }
    return result.handleResult()
}
