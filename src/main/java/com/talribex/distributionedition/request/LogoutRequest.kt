/*
 * Sends the logout request on the IO dispatcher through sendLogoutRequest, optionally wrapped in a
 * loading dialog on currentActivity, and returns whatever handleResult makes of the result.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Deserializable
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.awaitResponseResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.util.currentActivity

/**
 * Suspend wrapper that awaits a Fuel request with the given deserializer and returns its request,
 * response and result triple.
 */
suspend fun awaitLogoutResult(request: Request, deserializable: Deserializable<ResponseBean<Any>>) =
    request.awaitResponseResult(deserializable)

suspend fun logoutRequest(
    showLoadingBar: Boolean,
    hint: String,
    data: HashMap<String, Any>?,
    url: String
): ResponseBean<*>? {
    if (showLoadingBar) {
        currentActivity?.showLoadingDialog(hint)
    }
    val result = withContext(Dispatchers.IO) {
        sendLogoutRequest(data, url)
    }
    if (showLoadingBar) {
        currentActivity?.dismissLoadingDialog()
    }
    return handleResult(result)
}
