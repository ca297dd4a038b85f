/*
 * Posts a form request for address choices on the IO dispatcher, adding coordinates when the
 * location tracker has a usable fix. Gson parses the body into a ResponseBean of JoinAdderssBean.
 * The optional loading dialog is shown before the request and dismissed after it returns, and the
 * resulting triple is passed to handleResult.
 */
package com.talribex.distributionedition.request

import app.location.LocationTracker
import app.util.getCurrentActivity
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import com.talribex.distributionedition.bean.JoinAdderssBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 选择地址的请求处理方法，可显示加载框，有可用定位时自动携带经纬度参数
 */
suspend fun handleChooseAddress(
    showLoadingBar: Boolean,
    hint: String,
    data: HashMap<String, Any?>?,
    url: String
): ResponseBean<JoinAdderssBean> {
    if (showLoadingBar) {
        getCurrentActivity()?.showLoadingDialog(hint)
    }
    val triple = withContext(Dispatchers.IO) {
        // When data is given, lat and lng are written into the caller's own map, because the elvis
        // operator does not copy it.
        var params: HashMap<String, Any?> = data ?: hashMapOf()
        var location = LocationTracker.getLastLocation()
        // A cached location is dropped unless hasLocation() also returns true, so a stored last
        // location alone never adds coordinates.
        if (location != null && !LocationTracker.hasLocation()) {
            location = null
        }
        if (location != null) {
            params["lat"] = location.latitude
            params["lng"] = location.longitude
        }
        val request = url.httpPost(params.toList())
        //用Gson按泛型类型解析响应体
        val deserializer = object : ResponseDeserializable<ResponseBean<JoinAdderssBean>> {
            override fun deserialize(response: Response): ResponseBean<JoinAdderssBean> =
                gson.fromJson(
                    String(response.data, Charsets.UTF_8),
                    ParameterizedTypeImpl(JoinAdderssBean::class.java)
                )
        }
        withContext(Dispatchers.IO) {
            request.awaitResponseResult(deserializer)
        }
    }
    if (showLoadingBar) {
        getCurrentActivity()?.dismissLoadingDialog()
    }
    return triple.handleResult()
}
