/*
 * Posts form parameters to a URL with Fuel, parses the JSON body into a ResponseBean with Gson,
 * and reports problems as toasts on the current activity. handleRequestSync shows the loading
 * dialog on the main thread and runs the request on the IO dispatcher. It then hands the
 * Request/Response/Result triple to handleResult, which sorts it by success and server code. When
 * no activity is current, no toast or dialog appears.
 */
package com.talribex.distributionedition.request

import app.location.LocationTracker
import app.util.ToastUtil
import app.util.currentActivity
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.google.gson.JsonSyntaxException
import com.quadera.lib.activity.BaseActivity
import status.OnlineStatusStore
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * An error takes precedence over the message: when both are given, only the error's toast shows,
 * and with both null nothing is shown.
 */
private fun failureHandle(error: FuelError?, message: String?) {
    if (error != null) {
        // A Gson parse failure and a socket timeout get fixed texts, while any other exception is
        // shown as text.
        when (error.exception) {
            is JsonSyntaxException -> {
                currentActivity?.let {
                    ToastUtil.showToast(it, "数据解析异常")
                }
            }
            is SocketTimeoutException -> {
                currentActivity?.let {
                    ToastUtil.showToast(it, "网络连接超时")
                }
            }
            else -> {
                currentActivity?.let {
                    ToastUtil.showToast(it, "网络异常-${error.exception}")
                }
            }
        }
    } else if (message != null) {
        currentActivity?.let {
            ToastUtil.showToast(it, message)
        }
    }
}

/**
 * Inline with reified T because the Gson target type is built from T::class.java. A bean is
 * returned even on failure, so callers check isOk or error.
 */
suspend inline fun <reified T : Any> handleRequestSync(
    showLoadingBar: Boolean, url: String,
    bodyMap: HashMap<String, Any>? = null, hint: String = ""
): ResponseBean<T> {
    return withContext(Dispatchers.Main) {
        if (showLoadingBar) {
            currentActivity?.showLoadingDialog(hint)
        }

        val resp = withContext(Dispatchers.IO) {
            // A passed bodyMap is used directly, so lat and lng end up in the caller's map.
            val params = bodyMap ?: hashMapOf()
            LocationTracker.lastLocation?.takeIf { LocationTracker.hasLocation() }
                ?.let {
                    params["lat"] = it.latitude
                    params["lng"] = it.longitude
                }

            val request = url.httpPost(params.toList())
            withContext(Dispatchers.IO) {
                request.awaitResponseResult(object : ResponseDeserializable<ResponseBean<T>> {
                    override fun deserialize(response: Response): ResponseBean<T> {
                        return gson.fromJson<ResponseBean<T>>(
                            String(response.data, Charsets.UTF_8),
                            ParameterizedTypeImpl(T::class.java)
                        )
                    }
                })
            }
        }
        // Closing the dialog before handleResult means its toasts appear after the dialog is gone.
        if (showLoadingBar) {
            currentActivity?.dismissLoadingDialog()
        }
        handleResult(resp)
    }
}

/**
 * The JvmName avoids a JVM signature clash with handleResult below, since both compile to a static
 * method taking a Triple.
 */
@JvmName("handleResultOf")
suspend fun <T> Triple<Request, Response, Result<ResponseBean<T>, FuelError>>.handleResult() = handleResult(this)

fun getGson() = gson

/** The request functions pass a nullable hint; none shows the dialog without a title. */
fun BaseActivity.showLoadingDialog(hint: String?) = showLoadingDialog(hint ?: "")

suspend fun <T> handleResult(resp: Triple<Request, Response, Result<ResponseBean<T>, FuelError>>): ResponseBean<T> {
    val result = resp.third
    return when (result) {
        is Result.Success -> {
            val data = result.value
            // Only 200 sets isOk. Code 500 with message "busy" toasts "busy" and returns the bean
            // with isOk false; a null code also lands in else.
            when (data.code) {
                200 -> {
                    data.isOk = true
                    data
                }
                404 -> {
                    currentActivity?.let {
                        OnlineStatusStore.handleOfflineStatus(it)
                    }
                    data.message?.let { message ->
                        currentActivity?.let { ToastUtil.showToast(it, message) }
                    }
                    data
                }
                else -> {
                    failureHandle(null, data.message)
                    data
                }
            }
        }
        is Result.Failure -> {
            val error = result.error
            error.printStackTrace()
            failureHandle(error = error, message = null)
            // A fresh bean has null code, message and data, so a set error marks a network or
            // parse failure.
            val responseBean = ResponseBean<T>()
            responseBean.error = error
            responseBean
        }
    }
}
