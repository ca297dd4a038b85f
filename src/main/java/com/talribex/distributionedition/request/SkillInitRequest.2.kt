package com.talribex.distributionedition.request

import com.amap.api.maps.model.LatLng
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import com.talribex.distributionedition.bean.SkillBean
import app.location.LocationTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.util.getCurrentActivity

/**
 * Posts data as form fields to url off the main thread and passes the result to handleResult. The
 * loading dialog appears only when an activity is current.
 */
suspend fun skillInitRequest(showLoadingBar : Boolean,
                             hint : String?,
                             data : HashMap<String,Any>?,
                             url : String) : ResponseBean<SkillBean>? {
    if(showLoadingBar) {
        getCurrentActivity()?.showLoadingDialog(hint)
    }
    val ret = withContext(Dispatchers.IO) {
        // A passed map is used as is, so the caller's map also receives lat and lng.
        val hm = data ?: HashMap()
        var location: LatLng? = LocationTracker.lastLocation
        // the location is only sent while the tracker reports it as valid
        location = if(location != null && LocationTracker.hasLocation()) location else null
        // With no valid fix, nothing is added, and any lat or lng already in data is sent
        // unchanged.
        location?.let {
            hm["lat"] = it.latitude
            hm["lng"] = it.longitude
        }
        val request = url.httpPost(hm.toList())
        val deserializer = object : ResponseDeserializable<ResponseBean<SkillBean>>{
            override fun deserialize(response: Response): ResponseBean<SkillBean> {
                // Generic types are erased at runtime, so SkillBean is named here explicitly.
                return gson.fromJson(String(response.data),ParameterizedTypeImpl(SkillBean::class.java))
            }
        }
        withContext(Dispatchers.IO) {
            request.awaitResponseResult(deserializer)
        }
    }
    if(showLoadingBar) {
        getCurrentActivity()?.dismissLoadingDialog()
    }
    return handleResult(ret)
}
