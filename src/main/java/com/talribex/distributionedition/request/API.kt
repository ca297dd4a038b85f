package com.talribex.distributionedition.request

import app.location.LocationTracker
import app.util.currentActivity
import com.amap.api.maps.model.LatLng
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import com.talribex.distributionedition.bean.NoticeBean
import com.talribex.distributionedition.bean.NoticeDetailBean
import java.lang.reflect.ParameterizedType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class API {

    /**
     * Returns the raw request, response and result triple without handleResult, unlike
     * getNoticeDetail.
     */
    suspend fun getNoticeDialog(
        data: HashMap<String, Any?>?,
        url: String
    ) = withContext(Dispatchers.IO) {
        // When data is given, lat and lng are added into the caller's own map rather than a copy.
        val map = data ?: HashMap()
        var lng: LatLng? = LocationTracker.lastLocation
        // A stored location is dropped while hasLocation is false, so stale coordinates are never
        // posted.
        if (lng != null && !LocationTracker.hasLocation) lng = null
        lng?.let {
            map["lat"] = it.latitude
            map["lng"] = it.longitude
        }
        url.httpPost(map.toList())
            .awaitResponseResult(object : ResponseDeserializable<ResponseBean<NoticeBean>> {
                override fun deserialize(response: Response): ResponseBean<NoticeBean> {
                    val result: String =
                        String(response.data, Charsets.UTF_8)
                    // Gson needs the full generic type at runtime, because erasure would otherwise
                    // lose the NoticeBean argument.
                    val parameterizedType: ParameterizedType = ParameterizedTypeImpl(
                        NoticeBean::class.java
                    )
                    return gson.fromJson(
                        result,
                        parameterizedType
                    ) as ResponseBean<NoticeBean>
                }
            })
    }

    suspend fun getNoticeDetail(
        showLoadingBar: Boolean,
        hint: String,
        data: HashMap<String, Any?>?,
        url: String
    ): ResponseBean<NoticeDetailBean>? {
        // The dialog is shown on the calling context before the request moves to the IO
        // dispatcher.
        if (showLoadingBar) currentActivity?.showLoadingDialog(hint)
        val triple = withContext(Dispatchers.IO) {
            val map = data ?: HashMap()
            var lng: LatLng? = LocationTracker.lastLocation
            if (lng != null && !LocationTracker.hasLocation) lng = null
            lng?.let {
                map["lat"] = it.latitude
                map["lng"] = it.longitude
            }
            url.httpPost(map.toList())
                .awaitResponseResult(object : ResponseDeserializable<ResponseBean<NoticeDetailBean>> {
                    override fun deserialize(response: Response): ResponseBean<NoticeDetailBean> {
                        val result: String =
                            String(response.data, Charsets.UTF_8)
                        val parameterizedType: ParameterizedType = ParameterizedTypeImpl(
                            NoticeDetailBean::class.java
                        )
                        return gson.fromJson(
                            result,
                            parameterizedType
                        ) as ResponseBean<NoticeDetailBean>
                    }
                })
        }
        // Dismissed only when it was shown, after the IO block has returned.
        if (showLoadingBar) currentActivity?.dismissLoadingDialog()
        return handleResult(triple)
    }
}
