// Stand-in for Baidu OCR SDK (com.baidu.ocr.sdk): not served here; only the members this app calls.
package com.baidu.ocr.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.baidu.ocr.sdk.exception.OCRError
import com.baidu.ocr.sdk.model.AccessToken
import com.baidu.ocr.sdk.model.IDCardParams
import com.baidu.ocr.sdk.model.IDCardResult
import com.baidu.ocr.sdk.model.Word
import java.io.File

/**
 * Baidu's recognition is an outside service, so the card is read from what the run supplies: a
 * text file beside the image (`<image>.txt`) with `key=value` lines, keys named as the
 * [IDCardResult] fields (name, gender, ethnic, birthday, address, idNumber for the front;
 * signDate, expiryDate, issueAuthority for the back). Answers come on the main looper.
 */
class OCR private constructor() {
    private val main = Handler(Looper.getMainLooper())

    /** The licence read from the vendor's licence file: there is none in this app. */
    val license: String? = null

    /** Needs the vendor's licence file (aip.license), which this app does not have: always an error. */
    fun initAccessToken(listener: OnResultListener<AccessToken>, context: Context) {
        main.post { listener.onError(OCRError(OCRError.LICENSE_FILE_NOT_FOUND, "no licence file (aip.license) in this app")) }
    }

    fun recognizeIDCard(param: IDCardParams, listener: OnResultListener<IDCardResult>) {
        val text = File(param.imageFile?.path + ".txt").takeIf { param.imageFile?.isFile == true && it.isFile }
        if (text == null) {
            main.post { listener.onError(OCRError(OCRError.ID_CARD_NOT_RECOGNIZED, "识别身份证错误")) }
            return
        }
        val fields = text.readLines().mapNotNull { line -> line.split('=', limit = 2).takeIf { it.size == 2 } }
            .associate { (k, v) -> k.trim() to Word(v.trim()) }
        val result = IDCardResult(param.idCardSide)
        if (param.idCardSide == IDCardParams.ID_CARD_SIDE_FRONT) result.apply {
            name = fields["name"]; gender = fields["gender"]; ethnic = fields["ethnic"]
            birthday = fields["birthday"]; address = fields["address"]; idNumber = fields["idNumber"]
        } else result.apply {
            signDate = fields["signDate"]; expiryDate = fields["expiryDate"]; issueAuthority = fields["issueAuthority"]
        }
        main.post { listener.onResult(result) }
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
