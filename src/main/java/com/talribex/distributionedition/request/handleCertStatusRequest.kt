/*
 * Fetches the certification status on the IO dispatcher, showing a loading dialog during the call
 * if asked, and passes the response to handleResult.
 */
package com.talribex.distributionedition.request

import app.util.currentActivity
import com.talribex.distributionedition.bean.CertStatusBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 用户认证状态
 */
suspend fun handleCertStatusRequest(
    showLoadingBar: Boolean,
    hint: String,
    data: HashMap<String, Any>?,
    url: String
): ResponseBean<CertStatusBean>? {
    if (showLoadingBar) {
        // The dialog text comes from hint.
        currentActivity?.showLoadingDialog(hint)
    }

    val triple = withContext(Dispatchers.IO) { fetchCertStatus(data, url) }
    if (showLoadingBar) {
        // The dialog is closed before the result is handled.
        currentActivity?.dismissLoadingDialog()
    }

    return handleResult<CertStatusBean>(triple)
}
