/*
 * Tests the pop order tab on the home screen. The first test seeds DataCleaner with a new-order
 * push for a pool order before the home starts. It then checks that the list, DataCleaner's cache
 * and the message header all match the server pool, and that the refresh button picks up an order
 * added later. The second test posts an ITEM_GRAB_ORDERS event and expects the grab to succeed and
 * the detail to open. The third swipes across the slide view in both directions and expects order
 * management to open only on the leftward swipe.
 */
package com.talribex.distributionedition.pop

import android.view.MotionEvent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.order.detail.OrderDetailActivity
import com.talribex.distributionedition.activity.order.manager.OrderManagerActivity
import com.talribex.distributionedition.adapter.MessageAdapter
import com.talribex.distributionedition.bean.SocketReceiveBean
import data.DataCleaner
import event.BusEvent
import event.EventType
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.server.gson
import stubs.server.newOrderPush

@RunWith(RobolectricTestRunner::class)
class PopTabTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { Backend.server }
    }

    @After fun clean() = tidyUp()

    @Test
    fun listsPoolOrdersWithReceivedMessagesAndReloadsOnTheRefreshButton() {
        // The push text is built under the server lock for the first pool order.
        val push = synchronized(Backend.server.state) { newOrderPush(Backend.server.state, poolCodes().first()) }
        // Clearing first leaves the cache with only what this push and the home's load put there.
        DataCleaner.clear()
        DataCleaner.cleanUp(gson.fromJson(push, SocketReceiveBean::class.java))
        val home = startHome().get()
        runUntil { home.popCodes()?.isNotEmpty() == true }
        assertEquals(poolCodes().sorted(), home.popCodes()!!.sorted())
        assertEquals(poolCodes().sorted(), DataCleaner.cachedOrders.map { it.order_code }.sorted())
        val header = home.popTab()!!.requireView().findViewById<RecyclerView>(R.id.UI_Rl).adapter as MessageAdapter
        // The push leaves exactly one message, and it carries the new-order title.
        assertEquals(listOf("新订单"), header.data.map { it.title })

        // This order is added after the list has loaded, so only the refresh can bring it in.
        poolOrder("HZ9001")
        home.popTab()!!.requireView().findViewById<TextView>(R.id.UI_ListOrderRefresh).performClick()
        runUntil { home.popCodes()!!.contains("HZ9001") }
    }

    @Test
    fun grabEventTakesTheOrderAndOpensItsDetail() {
        val home = startHome().get()
        runUntil { home.popCodes() != null }
        poolOrder("HZ9002")
        // The event carries the order code and grabs the order with no tap needed.
        EventBus.getDefault().post(BusEvent(EventType.ITEM_GRAB_ORDERS, "HZ9002"))
        val detail = home.awaitStart(OrderDetailActivity::class.java)
        assertEquals("HZ9002", detail.getStringExtra("orderCode"))
        assertEquals("抢单成功", ShadowToast.getTextOfLatestToast())
        // On the server, the order is now held by rider 1003.
        assertEquals(1003, Backend.server.state.order("HZ9002")!!.rider)
    }

    @Test
    fun sideSwipeOpensOrderManagement() {
        val home = startHome().get()
        runUntil { home.popCodes() != null }
        val slide = home.popTab()!!.requireView().findViewById<TextView>(R.id.UI_Slide)
        // A swipe from x 300 to 350 moves right and must not open order management.
        slide.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300f, 10f, 0))
        slide.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 350f, 10f, 0))
        // started() drains the recorded starts, so the check below sees only what the second swipe
        // starts.
        assertEquals(emptyList<String>(), home.started().map { it.component!!.className }.filter { it == OrderManagerActivity::class.java.name })
        // A swipe from x 300 to 100 moves left and must open order management.
        slide.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300f, 10f, 0))
        slide.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100f, 10f, 0))
        assertEquals(OrderManagerActivity::class.java.name, home.started().last().component!!.className)
    }
}
