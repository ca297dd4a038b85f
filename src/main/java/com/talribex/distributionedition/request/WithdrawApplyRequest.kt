/*
 * Runs withdrawApplyFetch inside an optional loading dialog on the current activity, then returns
 * what handleResult builds from the triple.
 */
package com.talribex.distributionedition.request

import app.util.currentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun withdrawApplyRequest(showLoadingBar: Boolean, hint: String, data: HashMap<String, Any?>?, url: String): ResponseBean<Any> {
    if (showLoadingBar) {
        currentActivity?.showLoadingDialog(hint)
    }
    val triple = withContext(Dispatchers.IO) {
        withdrawApplyFetch(data, url)
    }
    // The dialog is closed before handleResult runs.
    if (showLoadingBar) {
        currentActivity?.dismissLoadingDialog()
    }
    return handleResult(triple)
}
