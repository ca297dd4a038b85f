// Stand-in for Baidu OCR SDK (com.baidu.ocr.sdk.exception): not served here; only the members this app calls.
package com.baidu.ocr.sdk.exception

class OCRError(val errorCode: Int, message: String) : Exception(message) {
    companion object {
        const val LICENSE_FILE_NOT_FOUND = 283501
        const val ACCESS_TOKEN_INVALID = 110
    }
}
