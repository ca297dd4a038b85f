/*
 * Tests ID-card upload: the camera round trip for the three photos, the camera-permission guide,
 * and confirming the recognised card. shoot takes one slot through its explanation dialog, the
 * camera activity and the returned result, then idles the main looper so the result is handled
 * before any assertion. With no OCR licence, both card sides fail recognition and only the selfie
 * counts, so submit keeps asking for the front. confirmAndUpload instead fills an IDCardBean by
 * hand and starts the confirm screen directly.
 */
package com.talribex.distributionedition.register

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.baidu.ocr.ui.camera.CameraActivity
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.register.CertProcessActivity
import com.talribex.distributionedition.activity.register.ConfirmIDCardActivity
import com.talribex.distributionedition.activity.register.UploadIDCardActivity
import com.talribex.distributionedition.bean.IDCardBean
import com.talribex.distributionedition.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The native graphics mode below makes Bitmap create and compress the photos as it would on a
 * device.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UploadIDCardActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { Backend.server }
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each test gets a new class instance, so this folder is wiped and recreated for every test.
     */
    private val photos = File(app.cacheDir, "card-input").apply { deleteRecursively(); mkdirs() }

    /** What the camera will see: the three pictures. */
    private fun card() {
        listOf("IDCardFront", "IDCardBack", "self").forEach { name ->
            File(photos, "$name.jpg").outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        }
        // This property passes the photo folder to the camera screen.
        System.setProperty("ocr.camera.input", photos.path)
    }

    private val activity = Robolectric.buildActivity(UploadIDCardActivity::class.java).setup().get()

    /** Taps a slot, agrees to the explanation, takes the picture and hands it back. */
    private fun shoot(slot: Int) {
        activity.click(slot)
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.UI_DialogRightBtn).performClick()
        // The for-result record is taken and the plain record drained, because the launch is held
        // in both queues.
        val camera = shadowOf(activity).nextStartedActivityForResult.also { shadowOf(activity).nextStartedActivity }
        val shot = shadowOf(Robolectric.buildActivity(CameraActivity::class.java, camera.intent).setup().get())
        // The toast is reset first, so a toast checked after shoot comes from this photo's result.
        ShadowToast.reset()
        shadowOf(activity).receiveResult(camera.intent, shot.resultCode, shot.resultIntent)
        // Idling runs anything the result posted to the main looper before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun withoutTheOcrLicenceNoCardSideIsRecognised() {
        card()
        activity.click(R.id.UI_Submit)
        assertEquals("请上传身份证头像面", ShadowToast.getTextOfLatestToast())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shoot(R.id.UI_PeopleLayout)
        assertEquals("OCR服务错误", ShadowToast.getTextOfLatestToast())
        shoot(R.id.UI_CountryLayout)
        assertEquals("OCR服务错误", ShadowToast.getTextOfLatestToast())
        shoot(R.id.UI_SelfLayout)
        // Only the selfie is marked uploaded, and both card sides stay false after the OCR error.
        assertEquals(listOf(false, false, true), listOf(activity.frontUploaded, activity.countryUploaded, activity.selfUploaded))
        activity.click(R.id.UI_Submit)
        assertEquals("请上传身份证头像面", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun aRetakenSideThatIsNotRecognisedNoLongerCounts() {
        card()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The failed retake must reset this flag to false rather than keep the earlier success.
        activity.frontUploaded = true // as an earlier photo of this side left it
        shoot(R.id.UI_PeopleLayout)
        assertEquals("OCR服务错误", ShadowToast.getTextOfLatestToast())
        activity.click(R.id.UI_Submit)
        assertEquals("请上传身份证头像面", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aRecentDenialShowsTheGuideInsteadOfTheCamera() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        // A denial with a fresh SELECT_CAMERA stamp counts as recent, so the guide dialog appears
        // in place of the camera.
        app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE).edit().putLong("SELECT_CAMERA", System.currentTimeMillis()).commit()
        activity.click(R.id.UI_PeopleLayout)
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.UI_DialogRightBtn).performClick()
        assertEquals("检测到相机功能已关闭，无法获取拍照功能", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.UI_DialogContent).text.toString())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    /**
     * ConfirmIDCardActivity started as UploadIDCardActivity starts it, for a rider in the state [setup]
     * gives ([status] as the caller forwards it): the upload, then the progress screen that follows.
     */
    private fun confirmAndUpload(status: Int, idNumber: String, setup: stubs.server.Rider.() -> Unit) {
        // The rider is seeded and signed in before the confirm screen sends anything.
        val rider = newRider(setup)
        // Each file holds three bytes, so each upload on the server must be 3 bytes long.
        val files = listOf("a.jpg", "b.jpg", "c.jpg").map { File(app.cacheDir, it).apply { writeBytes(byteArrayOf(7, 8, 9)) } }
        val bean = IDCardBean().apply {
            name = "李四"; this.idNumber = idNumber; gender = "女"; ethnic = "汉"; birthday = "1992.02.02"
            address = "杭州市上城区解放路2号"; issueAuthority = "杭州市公安局上城分局"; signDate = "2019.01.01"; expiryDate = "2039.01.01"
            peopleImagePath = files[0].path; countryImagePath = files[1].path; selfImagePath = files[2].path
        }
        val confirm = Robolectric.buildActivity(ConfirmIDCardActivity::class.java,
            Intent(app, ConfirmIDCardActivity::class.java).putExtra("list", bean).putExtra("status", status)).setup().get()
        val rows = confirm.findViewById<RecyclerView>(R.id.UI_Recycler).apply { measure(0, 0); layout(0, 0, 480, 2000) }
        // Eight rows are shown, and the last joins signDate and expiryDate with a hyphen:
        // 2019.01.01-2039.01.01.
        assertEquals(8, rows.adapter!!.itemCount)
        rows.findViewHolderForAdapterPosition(7)!!.itemView.let {
            assertEquals("有效期限", it.findViewById<TextView>(R.id.UI_Key).text.toString())
            assertEquals("2019.01.01-2039.01.01", it.findViewById<TextView>(R.id.UI_Value).text.toString())
        }
        confirm.click(R.id.UI_Confirm)
        val next = confirm.nextStarted()
        assertEquals(CertProcessActivity::class.java.name, next.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        // After the upload the server holds cert_status 1, the card's name and number, and an
        // empty reason, so a rejection's reason is cleared too.
        assertEquals(listOf(1, "李四", idNumber, ""), listOf(rider.cert_status, rider.name, rider.idcard["idcard_code"], rider.reason))
        // Uploads are stored under auth/<rider id>/ with the names idcard_font, idcard_back and
        // icon.
        assertEquals(listOf(3, 3, 3), listOf("idcard_font", "idcard_back", "icon").map { Backend.server.state.uploads["auth/${rider.id}/$it.jpg"]!!.size })
        // The local copies are deleted once they are uploaded.
        assertFalse(files.any { it.exists() })
        val progress = Robolectric.buildActivity(CertProcessActivity::class.java, next).setup().get()
        waitUntil { progress.isContentVisible() }
        // The ID step on the next progress screen reads 审核中 and is disabled.
        progress.findViewById<Button>(R.id.UI_GoCert).let { assertEquals("审核中" to false, it.text.toString() to it.isEnabled) }
    }

    /**
     * This case is a first-time rider with status 0.
     */
    @Test
    fun confirmUploadsTheCardAndTheIdStepMovesOn() = confirmAndUpload(0, "330106199202021234") {}

    /**
     * This case is a rejected rider with status 3 and a reason, which the upload clears.
     */
    @Test
    fun aRejectedRiderUploadsAgain() = confirmAndUpload(3, "330106199303031234") { cert_status = 3; reason = "照片模糊" }
}
