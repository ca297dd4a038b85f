/*
 * Runs the cancel call for UI code. It can show a loading dialog with the hint, runs the request
 * on the IO dispatcher, closes the dialog and passes the triple to handleResult.
 */
package com.talribex.distributionedition.request

import app.util.currentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ApiUserCancelSync(
        private val showLoadingBar : Boolean,
        private val hint: String,
        private val data : HashMap<String, Any?>?,
        private val url: String) {

    suspend operator fun invoke() : ResponseBean<Any>? {
        if (showLoadingBar) {
            // With no current activity, no dialog is shown and nothing fails.
            currentActivity?.showLoadingDialog(hint)
        }
        val result = withContext(Dispatchers.IO) {
            ApiUserCancelRequest(
                    data = data,
                    url = url
            ).invoke()
        }
        if (showLoadingBar) {
            // currentActivity is read again here, so whichever activity is current now is asked to
            // close the dialog.
            currentActivity?.dismissLoadingDialog()
        }
        return result.handleResult()
    }

}
