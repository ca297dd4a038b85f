/*
 * Collects three photos for an identity check: the front and back of an ID card and a selfie. Each
 * photo area first shows a permission hint dialog, then runs a camera permission check and starts
 * the camera activity with an output file and a content type. onActivityResult reads that type
 * back. Card photos go through OCR, and a card side is marked uploaded only after its fields pass
 * verification. The selfie is marked as soon as it returns. Submitting needs all three flags and
 * the expiry check, then passes the shared idCardBean with the image paths to the confirmation
 * screen.
 */
package com.talribex.distributionedition.activity.register

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import app.dialog.MessageDialog
import permission.requestPermission
import app.util.ActionNotify
import app.util.CameraDeniedAction
import app.util.CameraDeniedFallback
import app.util.formatDateDots
import app.util.showCameraPermissionDialog
import app.util.showToast
import com.baidu.ocr.sdk.OCR
import com.baidu.ocr.sdk.OnResultListener
import com.baidu.ocr.sdk.exception.OCRError
import com.baidu.ocr.sdk.model.AccessToken
import com.baidu.ocr.sdk.model.IDCardParams
import com.baidu.ocr.sdk.model.IDCardResult
import com.baidu.ocr.ui.camera.CameraActivity
import com.baidu.ocr.ui.camera.CameraNativeHelper
import com.quadera.lib.activity.StaticActivity
import com.talribex.distributionedition.R
import com.talribex.distributionedition.bean.IDCardBean
import java.io.File

/**
 * 上传身份证
 */

class UploadIDCardActivity : StaticActivity() {
    override fun getActionBarTitle(): String? {
        return getString(R.string.register_upload_ID_card_front)
    }

    /**
     * The onActivityResult parameter shadows this field, so the comparison there must use
     * this.requestCode.
     */
    private val requestCode = 0x66
    /**
     * These three flags gate submitIdCard and are set only in onActivityResult or its OCR
     * callbacks.
     */
    var frontUploaded: Boolean = false
    var countryUploaded: Boolean = false
    var selfUploaded: Boolean = false
    /**
     * filesDir needs the activity's context, so the files are resolved lazily on first use, after
     * the activity is attached, not at construction.
     */
    private val peopleFileLazy = lazy { File(filesDir, "idCardPeople.jpg") }
    private val countryFileLazy = lazy { File(filesDir, "idCardCountry.jpg") }
    private val selfFileLazy = lazy { File(filesDir, "self.jpg") }
    private val peopleFile by peopleFileLazy
    private val countryFile by countryFileLazy
    private val selfFile by selfFileLazy
    /**
     * This bean is shared by both OCR passes. A front pass writes only the person fields and a
     * back pass writes only the date and authority fields, so each side keeps the other side's
     * data.
     */
    private var idCardBean = IDCardBean()

    override fun getMainLayoutId(): Int {
        return R.layout.activity_upload_id_card
    }


    fun onCameraLayoutClick(v: View?) {
        val sharedPreferences = applicationContext.getSharedPreferences(packageName, Context.MODE_PRIVATE)
        val edit = sharedPreferences.edit()
        // If no time has been stored, the default of 0 makes the elapsed time huge, so the request
        // path below is taken.
        val selectTime = sharedPreferences.getLong("SELECT_CAMERA", 0)
        edit.apply()

        // 10 分钟内记录过 SELECT_CAMERA 时直接检查相机权限，否则走权限申请流程
        val currentTimeMillis = System.currentTimeMillis()
        if (currentTimeMillis - selectTime < 600000L) {
            // checkSelfPermission returns -1 (PERMISSION_DENIED) when the camera is not granted.
            // Inside the window this shows the hint instead of asking again.
            val shouldShowPermissionPopup = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == -1
            if (shouldShowPermissionPopup) {
                showCameraPermissionDialog()
                return
            }
            // Views are matched against the three layouts. Any other view opens nothing.
            when (v) {
                findViewById<FrameLayout>(R.id.UI_PeopleLayout) -> {
                    // The selfie sets cameraType 1 and both card sides set 0 before the camera
                    // activity reads it.
                    CameraActivity.cameraType = 0
                    openCamera(peopleFile.absolutePath, "IDCardFront")
                }
                findViewById<FrameLayout>(R.id.UI_CountryLayout) -> {
                    CameraActivity.cameraType = 0
                    openCamera(countryFile.absolutePath, "IDCardBack")
                }
                findViewById<FrameLayout>(R.id.UI_SelfLayout) -> {
                    CameraActivity.cameraType = 1
                    openCamera(selfFile.absolutePath, "self")
                }
                else -> return
            }
            return
        }
        // The lambda is handed only to the two denial handlers, so the timestamp that enables the
        // shortcut above is written only through them.
        val saveSelectTime = {
            val sharedPreferences = applicationContext.getSharedPreferences(packageName, Context.MODE_PRIVATE)
            val edit = sharedPreferences.edit()
            edit.putLong("SELECT_CAMERA", System.currentTimeMillis())
            edit.apply()
        }
        // The trailing block repeats the dispatch above but has no else branch, so an unmatched
        // view simply does nothing.
        requestPermission(this, arrayOf(Manifest.permission.CAMERA), ActionNotify.instance, CameraDeniedAction(saveSelectTime, this),
                CameraDeniedFallback(saveSelectTime, this)) {
            when (v) {
                findViewById<FrameLayout>(R.id.UI_PeopleLayout) -> {
                    CameraActivity.cameraType = 0
                    openCamera(peopleFile.absolutePath, "IDCardFront")
                }
                findViewById<FrameLayout>(R.id.UI_CountryLayout) -> {
                    CameraActivity.cameraType = 0
                    openCamera(countryFile.absolutePath, "IDCardBack")
                }
                findViewById<FrameLayout>(R.id.UI_SelfLayout) -> {
                    CameraActivity.cameraType = 1
                    openCamera(selfFile.absolutePath, "self")
                }
            }
        }
    }

    override fun initContent() {
        // This activity is the listener for all four views, so every tap goes through onClick.
        findViewById<Button>(R.id.UI_Submit).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.UI_PeopleLayout).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.UI_CountryLayout).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.UI_SelfLayout).setOnClickListener(this)
        initOcr()
    }

    fun showPermissionDialog(view: View?) {
        // The dialog cannot be cancelled. The right button passes the original view back into
        // onCameraLayoutClick so the same photo area is dispatched.
        MessageDialog(this)
                .withCancelable(false)
                .setDialogTitle("")
                .setTip(getString(R.string.camera_permissions_hint))
                .left { dismiss() }
                .right {
                    this@UploadIDCardActivity.onCameraLayoutClick(view)
                    dismiss()
                }
                .show()
    }

    fun submitIdCard() {

        // The checks run in a fixed order: front, back, selfie, then expiry. Only the first
        // failure is toasted.
        if (!frontUploaded) {
            showToast("请上传身份证头像面")
            return
        }
        if (!countryUploaded) {
            showToast("请上传身份证国徽面")
            return
        }
        if (!selfUploaded) {
            showToast("请上传自拍照片")
            return
        }
        // When verifyExpiry returns true, submission stops here, even with all three photos
        // present.
        if (idCardBean.verifyExpiry()) {
            showToast("该身份证已过期，请上传最新的证件信息")
            return
        }
        // Image paths are copied into the bean only at submit time, after every check has passed.
        idCardBean.peopleImagePath = peopleFile.absolutePath
        idCardBean.countryImagePath = countryFile.absolutePath
        idCardBean.selfImagePath = selfFile.absolutePath
        startActivity(Intent(this, ConfirmIDCardActivity::class.java).apply {
            putExtra("list", idCardBean)
            // The incoming status extra is forwarded unchanged and defaults to 0 when absent.
            putExtra("status", intent.getIntExtra("status", 0))
        })
    }

    fun initOcr() {
        // 初始化本地质量控制模型,释放代码在onDestory中
        OCR.getInstance(this).initAccessToken(object : OnResultListener<AccessToken> {
            override fun onResult(result: AccessToken) {
                // Native quality control starts only after the access token arrives, because it is
                // given the OCR instance's license.
                CameraNativeHelper.init(this@UploadIDCardActivity, OCR.getInstance(this@UploadIDCardActivity).license) { errorCode, e ->
                    val msg: String = when (errorCode) {
                        10 -> "加载so失败，请确保apk中存在ui部分的so"
                        11 -> "授权本地质量控制token获取失败"
                        12 -> "本地质量控制"
                        else -> errorCode.toString()
                    }
                    // Init errors are only logged, so the screen stays usable without native
                    // quality control.
                    Log.e("OCR", "本地质量控制初始化错误，错误原因： $msg")
                }
            }

            override fun onError(error: OCRError) {
                // A token failure is only printed. No message is shown to the user.
                error.printStackTrace()
            }
        }, applicationContext)
    }

    // 调用此方法识别身份证
    fun recognizeIdCard(idCardSide: String, filePath: String, block: () -> Unit) {
        // The loading dialog is dismissed in both onResult and onError, so every request path
        // closes it.
        showLoadingDialog()

        val param = IDCardParams()
        param.setImageFile(File(filePath))
        // 设置身份证正反面
        param.setIdCardSide(idCardSide)
        // 设置方向检测
        param.setDetectDirection(true)
        OCR.getInstance(this).recognizeIDCard(param, object : OnResultListener<IDCardResult?> {
            override fun onResult(result: IDCardResult?) {
                dismissLoadingDialog()
                // A flag and its preview are set only through block, after verification passes. A
                // null result or a failed check leaves the flag false (onActivityResult clears it
                // when the new photo arrives) and asks for a retake.
                if (result != null) {
                    // Only "front" and "back" are handled. Any other side string falls through to
                    // the failure toast.
                    if ("front" == idCardSide) {
                        idCardBean.name = result.name?.toString()
                        idCardBean.idNumber = result.idNumber?.toString()
                        idCardBean.address = result.address?.toString()
                        idCardBean.gender = result.gender?.toString()
                        idCardBean.ethnic = result.ethnic?.toString()
                        // Dates are reformatted with formatDateDots before verification sees them.
                        idCardBean.birthday = result.birthday?.toString()?.formatDateDots()

                        // On failure the recognized fields stay in the bean, but the caller's flag
                        // stays false, so submission is still blocked.
                        if (idCardBean.verifyPeople()) {
                            block.invoke()
                            // Returning here skips the failure toast below.
                            return
                        }

                    } else if ("back" == idCardSide) {
                        idCardBean.signDate = result.signDate?.toString()?.formatDateDots()
                        idCardBean.expiryDate = result.expiryDate?.toString()?.formatDateDots()
                        idCardBean.issueAuthority = result.issueAuthority?.toString()
                        if (idCardBean.verifyCountry()) {
                            block.invoke()
                            return
                        }
                    }
                }
                // This is reached for a null result, a failed verification, or an unknown side.
                this@UploadIDCardActivity.showToast("识别失败，请重新上传")
            }

            override fun onError(error: OCRError) {
                dismissLoadingDialog()
                error.printStackTrace()
                // After a service error the side's flag stays false, so the user must retake the
                // photo.
                this@UploadIDCardActivity.showToast("OCR服务错误")
            }

        })
    }

    fun displayImage(parent: FrameLayout, file: File) {
        val imageView = ImageView(this)
        imageView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        imageView.setImageURI(Uri.fromFile(file))
        // Clearing the parent first replaces the placeholder or an earlier preview, so retakes
        // never stack image views.
        parent.removeAllViews()
        parent.addView(imageView)
    }

    fun openCamera(filePath: String, type: String) {
        val intent = Intent(this, CameraActivity::class.java)
        // The camera writes to this path, and onActivityResult relies on contentType coming back
        // in the result intent to pick the handler.
        intent.putExtra("outputFilePath", filePath)
        intent.putExtra("contentType", type)
        // 拍摄身份证时开启 native 选项，自拍不开启
        if ("self" != type) {
            intent.putExtra("nativeEnable",
                    true)
            intent.putExtra("nativeEnableManual", true)
        }
        // All three photo types share one request code, so they are told apart only by the
        // returned contentType.
        startActivityForResult(intent, requestCode, null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes and non-OK results such as a cancel leave the flags as they were.
        if (this.requestCode == requestCode && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return
            }
            val contentType = data.getStringExtra("contentType")
            // A missing or empty contentType is ignored, and no flag changes.
            if (!TextUtils.isEmpty(contentType)) {
                when (contentType) {
                    "IDCardFront" -> {
                        // The camera has already replaced the file, so the side counts again only
                        // once the new photo passes.
                        frontUploaded = false
                        recognizeIdCard("front", peopleFile.absolutePath) {
                            frontUploaded = true
                            displayImage(findViewById<FrameLayout>(R.id.UI_PeopleLayout), peopleFile)
                        }
                    }
                    "IDCardBack" -> {
                        countryUploaded = false
                        recognizeIdCard("back", countryFile.absolutePath) {
                            countryUploaded = true
                            displayImage(findViewById<FrameLayout>(R.id.UI_CountryLayout), countryFile)
                        }
                    }
                    "self" -> {
                        // The selfie skips OCR, so any returned selfie counts as uploaded at once.
                        selfUploaded = true
                        displayImage(findViewById<FrameLayout>(R.id.UI_SelfLayout), selfFile)
                    }
                }
            }
        }
    }

    override fun onClick(v: View?) {
        // The base handling runs first, then the dispatch. All three photo areas go through the
        // hint dialog before any camera work.
        super.onClick(v)
        when (v) {
            findViewById<Button>(R.id.UI_Submit) -> {
                submitIdCard()
            }
            findViewById<FrameLayout>(R.id.UI_PeopleLayout)
            , findViewById<FrameLayout>(R.id.UI_CountryLayout)
            , findViewById<FrameLayout>(R.id.UI_SelfLayout) -> {
                showPermissionDialog(v)
            }
        }
    }

    /**
     * This releases what CameraNativeHelper.init set up in initOcr.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 释放内存资源
        CameraNativeHelper.release()
    }
}
