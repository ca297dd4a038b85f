/*
 * Wraps arriveRequest for screen code: it optionally shows the current activity's loading dialog
 * with hint, awaits the request on the IO dispatcher, dismisses the dialog and passes the triple
 * to handleResult.
 */
package com.talribex.distributionedition.request

import app.util.getCurrentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun arriveSync(showLoadingBar: Boolean, hint: String, data: HashMap<String, Any?>?, url: String): ResponseBean<Any?> {
    if (showLoadingBar) {
        // If there is no current activity, no dialog is shown and the dismiss step later does
        // nothing.
        getCurrentActivity()?.showLoadingDialog(hint)
    }

    val result = withContext(Dispatchers.IO) {
        arriveRequest(data, url)
    }

    if (showLoadingBar) {
        getCurrentActivity()?.dismissLoadingDialog()
    }

    return handleResult(result)
}
