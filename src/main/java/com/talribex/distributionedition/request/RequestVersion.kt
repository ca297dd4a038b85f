/*
 * Wraps fetchVersion in an optional loading dialog. The dialog opens on the current activity, the
 * network call runs on Dispatchers.IO, and the dialog then closes. handleResult turns the Triple
 * into the returned ResponseBean<VersionBean>.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.talribex.distributionedition.bean.VersionBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.util.getCurrentActivity

suspend fun requestVersion(showLoadingBar: Boolean, hint: String, data: HashMap<String, Any?>?, url: String): ResponseBean<VersionBean> {
    if (showLoadingBar) {
        getCurrentActivity()?.showLoadingDialog(hint)
    }

    val triple: Triple<Request, Response, Result<ResponseBean<VersionBean>, FuelError>> = withContext(Dispatchers.IO) {
        fetchVersion(data, url)
    }
    // The activity is looked up again here, so the dialog is closed on whichever activity is
    // current when the call returns.
    if (showLoadingBar) {
        getCurrentActivity()?.dismissLoadingDialog()
    }
    return handleResult(triple)
}
