/*
 * Runs fetchWorkStatus on Dispatchers.IO, optionally behind a loading dialog that shows hint. The
 * Triple is then passed to handleResult, which yields the returned ResponseBean<WorkerBean>.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.talribex.distributionedition.bean.WorkerBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.util.getCurrentActivity

suspend fun requestWorkStatus(showLoadingBar: Boolean, hint: String, data: HashMap<String, Any?>?, url: String): ResponseBean<WorkerBean> {
    if (showLoadingBar) {
        getCurrentActivity()?.showLoadingDialog(hint)
    }
    val triple: Triple<Request, Response, Result<ResponseBean<WorkerBean>, FuelError>> = withContext(Dispatchers.IO) {
        fetchWorkStatus(data, url)
    }
    // Dismissal comes only after the IO call returns, on whichever activity is current at that
    // moment.
    if (showLoadingBar) {
        getCurrentActivity()?.dismissLoadingDialog()
    }
    return handleResult(triple)
}
