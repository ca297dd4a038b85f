// Stand-in for Baidu OCR SDK (com.baidu.ocr.sdk): not served here; only the members this app calls.
package com.baidu.ocr.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.baidu.ocr.sdk.exception.OCRError
import com.baidu.ocr.sdk.model.AccessToken
import com.baidu.ocr.sdk.model.IDCardParams
import com.baidu.ocr.sdk.model.IDCardResult

/**
 * Baidu's recognition is an outside service that answers only with the access token obtained
 * through the vendor's licence. This app holds no licence, so no token is ever obtained and every
 * recognition is refused. Answers come on the main looper.
 */
class OCR private constructor() {
    private val main = Handler(Looper.getMainLooper())

    /** The licence read from the vendor's licence file: there is none in this app. */
    val license: String? = null

    /** Needs the vendor's licence file (aip.license), which this app does not have: always an error. */
    fun initAccessToken(listener: OnResultListener<AccessToken>, context: Context) {
        main.post { listener.onError(OCRError(OCRError.LICENSE_FILE_NOT_FOUND, "no licence file (aip.license) in this app")) }
    }

    /** No access token has been obtained (see [initAccessToken]): the service refuses the request. */
    fun recognizeIDCard(param: IDCardParams, listener: OnResultListener<IDCardResult>) {
        main.post { listener.onError(OCRError(OCRError.ACCESS_TOKEN_INVALID, "Access token invalid or no longer valid")) }
    }

    companion object {
        private val instance = OCR()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}

interface OnResultListener<in T> {
    fun onResult(result: T)
    fun onError(error: OCRError)
}
