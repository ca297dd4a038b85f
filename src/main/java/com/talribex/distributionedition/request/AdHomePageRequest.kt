/*
 * Posts form parameters, plus the last known location when there is one, to the given URL and
 * parses the JSON reply into an ad home page response. A loading dialog can be shown on the
 * current activity before the call and dismissed once it returns.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import com.talribex.distributionedition.bean.AdHomePageBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.location.LocationTracker
import app.util.getCurrentActivity

/**
 * 广告首页请求
 */
suspend fun getAdHomePage(
    showLoadingBar: Boolean,
    hint: String,
    data: HashMap<String, Any>?,
    url: String,
): ResponseBean<AdHomePageBean> {

    if (showLoadingBar) {
        getCurrentActivity()?.showLoadingDialog(hint)
    }

    val resultTriple = withContext(Dispatchers.IO) {

        // When data is given, this same map receives lat and lng, so the caller's map holds them
        // afterwards.
        val dataParams = data ?: HashMap()

        // 有定位时附带经纬度
        val lastLoc = LocationTracker.getLastLocation()
        // Needs both a non-null last location and hasLocation(); for example, latitude 31.2 is
        // sent as lat=31.2.
        lastLoc?.takeIf { LocationTracker.hasLocation() }?.apply {
            dataParams["lat"] = latitude
            dataParams["lng"] = longitude
        }

        val request = url.httpPost(dataParams.toList())
        val deserializable = object : ResponseDeserializable<ResponseBean<AdHomePageBean>> {
            override fun deserialize(response: Response): ResponseBean<AdHomePageBean> {
                // Reads the body bytes as UTF-8 and parses them with gson into a ResponseBean
                // typed by AdHomePageBean.
                return gson.fromJson(
                    String(response.data, Charsets.UTF_8),
                    ParameterizedTypeImpl(AdHomePageBean::class.java)
                )
            }
        }

        withContext(Dispatchers.IO) {
            request.awaitResponseResult(deserializable)
        }
    }

    if (showLoadingBar) {
        getCurrentActivity()?.dismissLoadingDialog()
    }
    // The request, response and result triple goes to handleResult, whose value is returned.
    return handleResult(resultTriple)
}
