/*
 * Wraps fetchBannerNotice with an optional loading dialog: it runs the request on the IO
 * dispatcher, then hands the triple to handleResult.
 */
package com.talribex.distributionedition.request

import app.util.currentActivity
import com.talribex.distributionedition.bean.NoticeBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 轮播图公告
 */
suspend fun handleBannerNoticeRequest(
    showLoadingBar: Boolean,
    hint: String,
    data: HashMap<String, Any>?,
    url: String
): ResponseBean<NoticeBean>? {
    if (showLoadingBar) {
        // With no current activity, no dialog is shown.
        currentActivity?.showLoadingDialog(hint)
    }
    // The caller's coroutine suspends here until the request finishes.
    val triple = withContext(Dispatchers.IO) { fetchBannerNotice(data, url) }
    if (showLoadingBar) {
        currentActivity?.dismissLoadingDialog()
    }
    return handleResult<NoticeBean>(triple)
}
