/*
 * Exercises OrderDetailActivity for orders in different states, each created on the server by
 * newOrder with a code, state and rider. open starts the screen and waits until the fragment with
 * the given tag has a view. The map page serves active and pool orders, and the finish page serves
 * completed ones. The tests click buttons and sheets and then read the order's fields. States move
 * 3 to 11 on arrive, 2 to 3 on grab, 3 to 2 on reorder and 4 to 7 on repay. Intents started for
 * photos, payment, dialling and the timeline are checked by their extras.
 */
package com.talribex.distributionedition.order

import android.content.ClipboardManager
import android.content.Intent
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.order.detail.OrderDeliveryDetailActivity
import com.talribex.distributionedition.activity.order.detail.OrderDetailActivity
import com.talribex.distributionedition.activity.order.detail.OrderPayActivity
import com.talribex.distributionedition.activity.order.detail.PhotoActivity
import com.talribex.distributionedition.bean.OrderDetailBean
import com.talribex.distributionedition.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class OrderDetailTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { Backend.server }
    }

    /**
     * JUnit builds a new instance for each test, so each test gets its own rider. The init block
     * runs after this property is set, so locateRider sees the rider.
     */
    private val rider = newRider()
    init { locateRider() }

    /**
     * The fragment is attached asynchronously, so waiting for its view first makes the !! lookup
     * below succeed.
     */
    private fun open(code: String, tag: String): Pair<OrderDetailActivity, Fragment> {
        val act = Robolectric.buildActivity(OrderDetailActivity::class.java, orderIntent(OrderDetailActivity::class.java, code)).setup().get()
        waitUntil { act.supportFragmentManager.findFragmentByTag(tag)?.view != null }
        return act to act.supportFragmentManager.findFragmentByTag(tag)!!
    }
    private fun Fragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    @Test
    fun activeOrderShowsTheMapPanelAndArriveMovesItOnTheServer() {
        // The test reads o's fields after the clicks, relying on o being the record the server
        // changes.
        val o = newOrder("HZ1004", 3, rider.id)
        val (act, map) = open(o.order_code, "OrderMapFragment")
        assertEquals(o.order_code, map.requireArguments().getParcelable<OrderDetailBean>("order")!!.order_code)
        // Checks that the map page is hosted in mainContainer, not just that it exists.
        assertEquals(R.id.mainContainer, (map.requireView().parent as android.view.View).id)
        val submit = map.requireView().findViewById<Button>(R.id.UI_Submit)
        assertEquals("就位", submit.text.toString())
        submit.performClick()
        waitUntil { submit.text.toString() == "拍照取货" }
        assertEquals(11, o.order_state)
        submit.performClick()
        // peek waits without consuming the intent, so the next line can still read it.
        waitUntil { shadowOf(act).peekNextStartedActivity() != null }
        shadowOf(act).nextStartedActivity.let {
            assertEquals(PhotoActivity::class.java.name, it.component!!.className)
            assertEquals(o.order_code, it.getStringExtra("orderCode"))
            assertEquals(1, it.getIntExtra("type", 0))
            assertTrue(it.getBooleanExtra("required", false))
            assertEquals(11, it.getIntExtra("orderState", 0))
        }
    }

    @Test
    fun grabTakesThePoolOrder() {
        // A pool order has state 2 and rider 0. Grabbing it assigns this rider, moves it to state
        // 3, and turns the button into the arrive button.
        val o = newOrder("HZ1001", 2, 0)
        val (_, map) = open(o.order_code, "OrderMapFragment")
        val submit = map.requireView().findViewById<Button>(R.id.UI_Submit)
        assertEquals("抢单", submit.text.toString())
        submit.performClick()
        waitUntil { submit.text.toString() == "就位" }
        assertEquals(rider.id, o.rider)
        assertEquals(3, o.order_state)
    }

    @Test
    fun infoSheetListsTheOrderCopiesItsCodeAndCallsTheContacts() {
        val o = newOrder("HZ1003", 3, rider.id)
        val (act, map) = open(o.order_code, "OrderMapFragment")
        // single() throws unless the map page holds exactly one child fragment, the info sheet.
        val sheet = map.childFragmentManager.fragments.single()
        val rows = sheet.requireView().findViewById<RecyclerView>(R.id.UI_BottomSheet_RecyclerView)
        rows.measure(0, 0); rows.layout(0, 0, 1000, 3000)
        val texts = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.UI_Key).text.toString() }
        assertEquals(listOf("配送距离：", "预计收入：", "订单类型：", "订单来源：", "预约时间：", "下单时间：", "订单编号："), texts)
        // Index 6 is the order-number row, the last of the seven keys asserted above.
        rows.getChildAt(6).findViewById<TextView>(R.id.UI_CopyOrderCode).performClick()
        val clip = act.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(o.order_code, clip.getItemAt(0).text.toString())
        // Optional hours: both "配送要求：1:05:30" and "配送要求：05:30" match.
        assertTrue(sheet.text(R.id.UI_Time_Countdown).matches(Regex("配送要求：(\\d+:)?\\d+:\\d+")))
        assertEquals("黄龙体育中心北门", sheet.text(R.id.UI_StartAddress))

        // The end-contact button opens a dialog, and its call button must start ACTION_DIAL to
        // that contact's number.
        sheet.requireView().findViewById<ImageView>(R.id.UI_EndCall).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<Button>(R.id.UI_Call) != null }
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.UI_Call).performClick()
        shadowOf(act).nextStartedActivity.let {
            assertEquals(Intent.ACTION_DIAL, it.action)
            assertEquals("tel:13700000005", it.dataString)
        }
    }

    @Test
    fun finishedOrderShowsItsStatusTheHotlineAndTheTimelineLink() {
        // State 5 is shown on the finish page, not the map page.
        val o = newOrder("HZ1006", 5, rider.id)
        val (act, finish) = open(o.order_code, "OrderFinishFragment")
        assertEquals("订单已完成(送达)", finish.text(R.id.UI_Order_Status))
        finish.requireView().findViewById<TextView>(R.id.UI_DeliveryDetail).performClick()
        shadowOf(act).nextStartedActivity.let {
            assertEquals(OrderDeliveryDetailActivity::class.java.name, it.component!!.className)
            assertEquals(o.order_code, it.getParcelableExtra<OrderDetailBean>("order")!!.order_code)
        }
        act.findViewById<android.view.View>(R.id.UI_ActionBar_End).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("400-000-1234", dialog.findViewById<TextView>(R.id.UI_DialogContent).text.toString())
        dialog.findViewById<TextView>(R.id.UI_DialogRightBtn).performClick()
        assertEquals("tel:400-000-1234", shadowOf(act).nextStartedActivity.dataString)
    }

    @Test
    fun reorderPutsTheOrderBackInThePoolAndClosesTheScreen() {
        // Confirming reorder returns the order to the pool, with state 2 and rider 0, and finishes
        // the screen.
        val o = newOrder("HZ1004", 3, rider.id)
        val (act, map) = open(o.order_code, "OrderMapFragment")
        map.requireView().findViewById<ImageButton>(R.id.UI_ReOrder).performClick()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.UI_DialogRightBtn).performClick()
        waitUntil { act.isFinishing }
        assertEquals(2, o.order_state)
        assertEquals(0, o.rider)
    }

    @Test
    fun unpaidOrderOffersPaymentInTheMoreSheetAndRepayCancelsAfterConfirming() {
        // State 4 shows the payment label on the submit button. The more sheet's extra-pay button
        // opens OrderPayActivity with the order's premium_id.
        val o = newOrder("HZ1005", 4, rider.id)
        val (act, map) = open(o.order_code, "OrderMapFragment")
        assertEquals("支付订单", map.text(R.id.UI_Submit))
        act.findViewById<android.view.View>(R.id.UI_ActionBar_End).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<Button>(R.id.UI_MorePay) != null }
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.UI_MorePayExtra).performClick()
        shadowOf(act).nextStartedActivity.let {
            assertEquals(OrderPayActivity::class.java.name, it.component!!.className)
            assertEquals(o.premium_id, it.getIntExtra("premiumId", 0))
        }
        map.requireView().findViewById<ImageButton>(R.id.UI_Repay_Order).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.UI_DialogContent)?.text?.startsWith("确定让用户重新支付") == true }
        // The state is still 4 while the confirmation is open; only the right button moves it to
        // 7.
        assertEquals(4, o.order_state)
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.UI_DialogRightBtn).performClick()
        waitUntil { act.isFinishing }
        assertEquals(7, o.order_state)
    }
}
