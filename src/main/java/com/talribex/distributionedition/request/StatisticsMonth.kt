/*
 * Runs the monthly statistics POST on the IO dispatcher and passes its request, response and
 * result triple to handleResult, optionally showing the current activity's loading dialog around
 * the call.
 */
package com.talribex.distributionedition.request

import com.talribex.distributionedition.bean.StatisticsListBean
import app.util.getCurrentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StatisticsMonth(
    private val showLoadingBar: Boolean,
    private val hint: String,
    private val data: HashMap<String, Any>?,
    private val url: String
) {
    suspend operator fun invoke(): ResponseBean<StatisticsListBean> {
        // No dialog appears when there is no current activity.
        if (showLoadingBar) getCurrentActivity()?.showLoadingDialog(hint)
        val triple = withContext(Dispatchers.IO) {
            StatisticsMonthFetch(data, url)()
        }
        if (showLoadingBar) getCurrentActivity()?.dismissLoadingDialog()

        return handleResult(triple)
    }
}
