/*
 * Posts the first bank card binding step, attaching the last known location when one is available.
 * The first overload returns Fuel's raw triple, parsed by BindBankCardStepOneResponseDeserializer
 * with a nullable payload. The second overload shows and dismisses the current activity's loading
 * dialog around the call. It parses the body with an inline deserializer that types the payload as
 * BindCardStepOneBean and returns whatever handleResult makes of the triple.
 */
package com.talribex.distributionedition.request

import com.amap.api.maps.model.LatLng
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.talribex.distributionedition.bean.BindCardStepOneBean
import app.location.LocationTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.util.getCurrentActivity
import com.github.kittinunf.fuel.core.ResponseDeserializable

suspend fun bindBankCardStepOneRequest(data: HashMap<String, Any?>?, url: String)
    : Triple<Request, Response, Result<ResponseBean<BindCardStepOneBean?>, FuelError>> {
    // A non-null data map is used as is, so the caller sees the added lat and lng keys afterwards.
    val map = data?:HashMap()

    // Attach the last known location only while a location is available
    var loc: LatLng? = LocationTracker.getLastLocation()
    if (loc != null) {
        if (!LocationTracker.hasLocation()) {
            loc = null
        }
        if (loc != null) {
            map["lat"] = loc.latitude
            map["lng"] = loc.longitude
        }
    }

    val request = url.httpPost(map.toList())
    val deserializer = BindBankCardStepOneResponseDeserializer()
    return withContext(Dispatchers.IO) {
        request.awaitResponseResult(deserializer)
    }
}

/**
 * hint may be null, and it is passed straight to showLoadingDialog.
 */
suspend fun bindBankCardStepOneRequest(showLoadingBar: Boolean, hint: String?, data: HashMap<String, Any?>?, url: String): ResponseBean<BindCardStepOneBean>? {
    if (showLoadingBar) {
        getCurrentActivity()?.showLoadingDialog(hint)
    }
    val triple = withContext(Dispatchers.IO) {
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
                        .awaitResponseResult(object : ResponseDeserializable<ResponseBean<BindCardStepOneBean>> {
                            override fun deserialize(response: Response): ResponseBean<BindCardStepOneBean> {
                                // The body is decoded as UTF-8 and typed through
                                // ParameterizedTypeImpl over BindCardStepOneBean, so gson builds
                                // the payload as that bean.
                                return gson.fromJson<ResponseBean<BindCardStepOneBean>>(String(response.data), ParameterizedTypeImpl(BindCardStepOneBean::class.java))
                            }
                        })
                }
            }
    }
    if (showLoadingBar) {
        getCurrentActivity()?.dismissLoadingDialog()
    }
    // The dialog has already been dismissed at this point, so handleResult runs without a loading
    // indicator.
    return handleResult(triple)
}
