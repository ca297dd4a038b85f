// Stand-in for Baidu OCR UI (com.baidu.ocr.ui.camera): not served here; only the members this app calls.
package com.baidu.ocr.ui.camera

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import java.io.File

/**
 * The SDK's camera screen. No camera is taken here: the picture comes from what the run supplies,
 * the intent extra [KEY_INPUT_FILE_PATH] or else the System property `ocr.camera.input`, a file or
 * a folder holding `<contentType>.jpg`. The picture is copied to the extra `outputFilePath`; the
 * result is RESULT_OK with `contentType`, or RESULT_CANCELED when there is no picture.
 */
class CameraActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val output = intent.getStringExtra(KEY_OUTPUT_FILE_PATH)
        val contentType = intent.getStringExtra(KEY_CONTENT_TYPE)
        val input = (intent.getStringExtra(KEY_INPUT_FILE_PATH) ?: System.getProperty(PROPERTY))
            ?.let { File(it) }?.let { if (it.isDirectory) File(it, "$contentType.jpg") else it }
        if (output == null || input == null || !input.isFile) {
            setResult(RESULT_CANCELED)
        } else {
            input.copyTo(File(output), overwrite = true)
            setResult(RESULT_OK, Intent().putExtra(KEY_CONTENT_TYPE, contentType))
        }
        finish()
    }

    companion object {
        const val PROPERTY = "ocr.camera.input"
        const val KEY_OUTPUT_FILE_PATH = "outputFilePath"
        const val KEY_CONTENT_TYPE = "contentType"
        const val KEY_INPUT_FILE_PATH = "inputFilePath"

        /** 0 = back camera (cards), 1 = front camera (selfie). */
        var cameraType = 0
    }
}

/** The on-device quality-check model: not on this device, so init and release do nothing. */
object CameraNativeHelper {
    @JvmStatic
    fun init(context: Context, token: String?, callback: CameraNativeInitCallback) {}

    @JvmStatic
    fun release() {}

    fun interface CameraNativeInitCallback {
        fun onError(errorCode: Int, e: Throwable?)
    }
}
