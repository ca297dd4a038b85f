/*
 * Posts the second bank-card binding step as form parameters, adding the last known location when
 * there is one, and passes Fuel's request, response and result triple to handleResult. When
 * showLoadingBar is true, the current activity's loading dialog is shown before the call and
 * dismissed after it returns.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost
import com.talribex.distributionedition.bean.BindCardStepTwoBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.location.LocationTracker
import app.util.currentActivity

/**
 * @des: 发起绑定银行卡第二步
 */
suspend fun bindBankCardStepTwoRequest(
    showLoadingBar: Boolean,
    hint: String,
    data: HashMap<String, Any>?,
    url: String
): ResponseBean<BindCardStepTwoBean>? {
    // The dialog is opened before the switch to the IO dispatcher and closed only after the
    // request coroutine has returned.
    if (showLoadingBar)
        currentActivity?.showLoadingDialog(hint)
    val (request, reponse, result) = withContext(Dispatchers.IO) {
        // A non-null data is the caller's own map, so the lat and lng added below also appear
        // there; null starts a new empty map.
        val paramMap = data ?: HashMap()
        // Location is added only when a last location exists and hasLocation() is true; otherwise
        // the POST goes out without lat and lng.
        LocationTracker.getLastLocation()?.takeIf { LocationTracker.hasLocation() }?.run {
            paramMap["lat"] = this.latitude
            paramMap["lng"] = this.longitude
        }

        val httpRequest = url.httpPost(paramMap.toList())
        val deserializer = object : ResponseDeserializable<ResponseBean<BindCardStepTwoBean>> {
            override fun deserialize(response: Response): ResponseBean<BindCardStepTwoBean> {
                // The body bytes are decoded as UTF-8 text, and gson parses them into a
                // ResponseBean typed with BindCardStepTwoBean.
                return gson.fromJson(
                    String(response.data),
                    ParameterizedTypeImpl(BindCardStepTwoBean::class.java)
                )
            }
        }
        withContext(Dispatchers.IO) {
            httpRequest.awaitResponseResult(deserializer)
        }
    }
    if (showLoadingBar)
        currentActivity?.dismissLoadingDialog()
    return handleResult(Triple(request, reponse, result))
}
