/*
 * Checks the pay screen, which is opened with an order code and an optional premiumId. The test
 * waits for the QR image, decodes it with ZXing and compares the text with the server URL for that
 * order. It also checks the price labels, the info list and the storage permission that the save
 * button requests. A second test opens the premium variant, then opens an order copied from
 * HZ1004, for which the screen must show its load-failure text.
 */
package com.talribex.distributionedition.order

import android.Manifest
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.order.detail.OrderPayActivity
import com.talribex.distributionedition.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OrderPayTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { Backend.server }
    }

    /**
     * Each test instance signs in a rider of its own, so the orders made here are seen by no other
     * test's rider.
     */
    private val rider = newRider()

    private fun open(code: String, premiumId: Int = 0) = Robolectric.buildActivity(OrderPayActivity::class.java,
        orderIntent(OrderPayActivity::class.java, code).putExtra("premiumId", premiumId)).setup().get()
    /**
     * Waits for the image to be set, then copies the bitmap's ARGB pixels row by row and decodes
     * them as a QR code. If no code is found, decode throws and the test fails.
     */
    private fun OrderPayActivity.qrText(): String {
        waitUntil { findViewById<ImageView>(R.id.UI_PayCode)?.drawable != null }
        val bmp: Bitmap = (findViewById<ImageView>(R.id.UI_PayCode).drawable as BitmapDrawable).bitmap
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text
    }
    private fun OrderPayActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Collects the text of shown TextViews, depth first. A TextView that is not shown, or any
     * other view that is not a group, gives an empty list.
     */
    private fun View.texts(): List<String> = (this as? TextView)?.takeIf { isShown }?.let { listOf(it.text.toString()) }
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).texts() } }.orEmpty()

    @Test
    fun orderCodeShowsThePriceTheServersQrAndTheInfoAndSavesWithWritePermission() {
        val o = newOrder("HZ1005", 4, rider.id)
        val act = open(o.order_code)
        // The QR holds the server's base URL, the order-pay page and the order code as its query.
        assertEquals("${Backend.server.baseUrl}/helper/orderPay/index.html?order_code=${o.order_code}", act.qrText())
        assertEquals("¥20.00", act.text(R.id.UI_OrderPrice))
        assertEquals("收款金额", act.text(R.id.UI_OrderPriceDesc))
        // This order is expected to fill four rows in the info list.
        assertEquals(4, act.findViewById<RecyclerView>(R.id.UI_OrderPayInfoRv).adapter!!.itemCount)

        act.findViewById<View>(R.id.UI_SaveImage).performClick()
        // The permission request may come after the click returns, so the test waits for it.
        waitUntil { shadowOf(act).lastRequestedPermission != null }
        assertTrue(Manifest.permission.WRITE_EXTERNAL_STORAGE in shadowOf(act).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun premiumShowsItsOwnCodeAndNoDataShowsTheErrorPage() {
        val o = newOrder("HZ1005", 4, rider.id)
        // Passing the order's premium_id switches the screen to the premium page URL and to the
        // other description label.
        val premium = open(o.order_code, o.premium_id)
        assertEquals("${Backend.server.baseUrl}/helper/orderPremium/index.html?order_code=${o.order_code}", premium.qrText())
        assertEquals("差价金额", premium.text(R.id.UI_OrderPriceDesc))

        // The HZ1004 copy in state 4 is expected to get no pay data, so the retry text of the
        // error page must appear.
        val paid = open(newOrder("HZ1004", 4, rider.id).order_code)
        waitUntil { "加载失败，点击重试" in paid.window.decorView.texts() }
    }
}
