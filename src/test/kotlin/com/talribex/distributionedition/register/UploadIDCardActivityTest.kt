package com.talribex.distributionedition.register

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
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

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UploadIDCardActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { Backend.server }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val photos = File(app.cacheDir, "card-input").apply { deleteRecursively(); mkdirs() }
    private val front = "name=张三\ngender=男\nethnic=汉\nbirthday=19900101\naddress=浙江省杭州市西湖区文三路1号\nidNumber=330106199001011234"

    /** What the camera will see: the three pictures, the card sides with their text for the recognition. */
    private fun card(front: String, back: String) {
        listOf("IDCardFront", "IDCardBack", "self").forEach { name ->
            File(photos, "$name.jpg").outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        }
        File(photos, "IDCardFront.jpg.txt").writeText(front)
        File(photos, "IDCardBack.jpg.txt").writeText(back)
        System.setProperty("ocr.camera.input", photos.path)
    }

    private val activity = Robolectric.buildActivity(UploadIDCardActivity::class.java).setup().get()

    /** Taps a slot, agrees to the explanation, takes the picture and hands it back. */
    private fun shoot(slot: Int) {
        activity.click(slot)
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.UI_DialogRightBtn).performClick()
        val camera = shadowOf(activity).nextStartedActivityForResult.also { shadowOf(activity).nextStartedActivity }
        val shot = shadowOf(Robolectric.buildActivity(CameraActivity::class.java, camera.intent).setup().get())
        ShadowToast.reset()
        shadowOf(activity).receiveResult(camera.intent, shot.resultCode, shot.resultIntent)
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun shootAll() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        listOf(R.id.UI_PeopleLayout, R.id.UI_CountryLayout, R.id.UI_SelfLayout).forEach(::shoot)
        activity.click(R.id.UI_Submit)
    }

    @Test
    fun cardFieldsComeFromThePhotosAndGoToConfirm() {
        card(front, "signDate=20200101\nexpiryDate=20400101\nissueAuthority=杭州市公安局西湖分局")
        shootAll()
        val confirm = shadowOf(activity).nextStartedActivity
        assertEquals(ConfirmIDCardActivity::class.java.name, confirm.component!!.className)
        val bean = confirm.getParcelableExtra<IDCardBean>("list")!!
        assertEquals(listOf("张三", "330106199001011234", "男", "汉", "1990.01.01", "浙江省杭州市西湖区文三路1号", "杭州市公安局西湖分局", "2020.01.01-2040.01.01"), bean.toList())
        assertEquals("self.jpg", File(bean.selfImagePath!!).name)
    }

    @Test
    fun unreadableOrExpiredCardsAreRefused() {
        card("name=张三", "signDate=20000101\nexpiryDate=20200101\nissueAuthority=杭州市公安局")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shoot(R.id.UI_PeopleLayout)
        assertEquals("识别失败，请重新上传", ShadowToast.getTextOfLatestToast())
        File(photos, "IDCardFront.jpg.txt").writeText(front)
        shootAll()
        assertEquals("该身份证已过期，请上传最新的证件信息", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun aRecentDenialShowsTheGuideInsteadOfTheCamera() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE).edit().putLong("SELECT_CAMERA", System.currentTimeMillis()).commit()
        activity.click(R.id.UI_PeopleLayout)
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.UI_DialogRightBtn).performClick()
        assertEquals("检测到相机功能已关闭，无法获取拍照功能", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.UI_DialogContent).text.toString())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun confirmUploadsTheCardAndTheIdStepMovesOn() {
        val rider = newRider()
        val files = listOf("a.jpg", "b.jpg", "c.jpg").map { File(app.cacheDir, it).apply { writeBytes(byteArrayOf(7, 8, 9)) } }
        val bean = IDCardBean().apply {
            name = "李四"; idNumber = "330106199202021234"; gender = "女"; ethnic = "汉"; birthday = "1992.02.02"
            address = "杭州市上城区解放路2号"; issueAuthority = "杭州市公安局上城分局"; signDate = "2019.01.01"; expiryDate = "2039.01.01"
            peopleImagePath = files[0].path; countryImagePath = files[1].path; selfImagePath = files[2].path
        }
        val confirm = Robolectric.buildActivity(ConfirmIDCardActivity::class.java,
            Intent(app, ConfirmIDCardActivity::class.java).putExtra("list", bean).putExtra("status", 0)).setup().get()
        val rows = confirm.findViewById<RecyclerView>(R.id.UI_Recycler).apply { measure(0, 0); layout(0, 0, 480, 2000) }
        assertEquals(8, rows.adapter!!.itemCount)
        rows.findViewHolderForAdapterPosition(7)!!.itemView.let {
            assertEquals("有效期限", it.findViewById<TextView>(R.id.UI_Key).text.toString())
            assertEquals("2019.01.01-2039.01.01", it.findViewById<TextView>(R.id.UI_Value).text.toString())
        }
        confirm.click(R.id.UI_Confirm)
        val next = confirm.nextStarted()
        assertEquals(CertProcessActivity::class.java.name, next.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        assertEquals(listOf(1, "李四", "330106199202021234"), listOf(rider.cert_status, rider.name, rider.idcard["idcard_code"]))
        assertEquals(listOf(3, 3, 3), listOf("idcard_font", "idcard_back", "icon").map { Backend.server.state.uploads["auth/${rider.id}/$it.jpg"]!!.size })
        assertFalse(files.any { it.exists() })
    }
}
