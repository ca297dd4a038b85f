// Stand-in for Baidu OCR SDK (com.baidu.ocr.sdk.model): not served here; only the members this app calls.
package com.baidu.ocr.sdk.model

import java.io.File

class AccessToken(val accessToken: String)

class IDCardParams {
    var imageFile: File? = null; private set
    var idCardSide: String? = null; private set
    var isDetectDirection = false; private set

    fun setImageFile(file: File) { imageFile = file }
    fun setIdCardSide(side: String) { idCardSide = side }
    fun setDetectDirection(detect: Boolean) { isDetectDirection = detect }
}

/** One recognised field; its text is [words]. */
class Word(val words: String) {
    override fun toString() = words
}

class IDCardResult {
    var name: Word? = null
    var gender: Word? = null
    var ethnic: Word? = null
    var birthday: Word? = null
    var address: Word? = null
    var idNumber: Word? = null
    var signDate: Word? = null
    var expiryDate: Word? = null
    var issueAuthority: Word? = null
}
