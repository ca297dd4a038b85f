/*
 * Runs the subscription fetch on the IO dispatcher and passes its raw result to handleResult. When
 * asked, it shows the current activity's loading dialog around the fetch.
 */
package com.talribex.distributionedition.request

import app.util.currentActivity
import com.talribex.distributionedition.bean.SubscribeBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun subscribeListRequest(
    showLoadingBar: Boolean,
    hint: String,
    data: HashMap<String, Any>?,
    url: String
): ResponseBean<SubscribeBean> {
    if (showLoadingBar) {
        currentActivity?.showLoadingDialog(hint)
    }

    val result = withContext(Dispatchers.IO) {
        // The fetch object is built and invoked here, so its network work stays off the caller's
        // dispatcher.
        SubscribeListFetch(data, url)()
    }

    if (showLoadingBar) {
        currentActivity?.dismissLoadingDialog()
    }

    return handleResult(result)
}
