package com.talribex.distributionedition.request

import app.location.LocationTracker
import app.util.getCurrentActivity
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import com.talribex.distributionedition.bean.BindCardStepOneBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The loading dialog is shown before the request and dismissed after it, each on the current
 * activity; if there is no current activity, that step is skipped.
 */
suspend fun bindBankCardStepOneRequest(showLoadingBar: Boolean, hint: String?, data: HashMap<String, Any?>?, url: String): ResponseBean<BindCardStepOneBean>? {
    if (showLoadingBar) {
        getCurrentActivity()?.showLoadingDialog(hint)
    }
    val triple = withContext(Dispatchers.IO) {
        // A non-null data map is used as is, so lat and lng are written into the caller's map and
        // replace any existing keys of those names.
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
                                // ParameterizedTypeImpl supplies the type argument that erasure
                                // drops, so data is parsed as BindCardStepOneBean.
                                return gson.fromJson<ResponseBean<BindCardStepOneBean>>(String(response.data), ParameterizedTypeImpl(BindCardStepOneBean::class.java))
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
