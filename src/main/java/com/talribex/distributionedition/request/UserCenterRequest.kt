/*
 * Wraps the user-center fetch in an optional loading dialog on the current activity, then hands
 * the triple to handleResult for the returned ResponseBean.
 */
package com.talribex.distributionedition.request

import app.util.currentActivity
import com.talribex.distributionedition.bean.UserInfoBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun userCenterRequest(showLoadingBar: Boolean, hint: String, data: HashMap<String, Any?>?, url: String): ResponseBean<UserInfoBean> {
    if (showLoadingBar) {
        // With no current activity, no dialog is shown.
        currentActivity?.showLoadingDialog(hint)
    }
    val triple = withContext(Dispatchers.IO) {
        userCenterFetch(data, url)
    }
    if (showLoadingBar) {
        currentActivity?.dismissLoadingDialog()
    }
    return handleResult(triple)
}
