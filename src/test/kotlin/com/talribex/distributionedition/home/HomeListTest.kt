/*
 * Tests the home order list in MainActivity against the stub server. openList switches to a fresh
 * event bus, opens home online for the first rider account, and waits until the HomeListFragment
 * page has rows. listOf, adapterOf and codes then read its view, its OrderListAdapter2 and the set
 * of order codes shown. resetHome runs after each test. Two tests need no screen: they bind
 * OrderListAdapter1 rows directly and parse a page through the shared Gson.
 */
package com.talribex.distributionedition.home

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.main.MainActivity
import com.talribex.distributionedition.activity.order.detail.OrderDetailActivity
import com.talribex.distributionedition.activity.order.manager.OrderManagerActivity
import com.talribex.distributionedition.adapter.OrderListAdapter1
import com.talribex.distributionedition.adapter.OrderListAdapter2
import com.talribex.distributionedition.bean.OrderBean
import com.talribex.distributionedition.bean.SocketReceiveBean
import com.talribex.distributionedition.request.ParameterizedTypeImpl
import com.talribex.distributionedition.request.ResponseBean
import com.talribex.distributionedition.request.getGson
import com.talribex.distributionedition.waitUntil
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import data.DataCleaner
import event.BusEvent
import event.EventType
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.orderJson

@RunWith(RobolectricTestRunner::class)
class HomeListTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { Backend.server }
    }

    private val state = Backend.server.state
    /**
     * A getter, so each read reflects the current server state, including changes a test has just
     * made: orders in state 2 with no rider under agent_id 1.
     */
    private val pool get() = state.orders.filter { it.order_state == 2 && it.rider == 0 && it.agent_id == 1 }.map { it.order_code }.toSet()

    @After fun reset() = resetHome()

    private fun listOf(home: MainActivity) = home.page("HomeListFragment")!!.requireView()
    private fun adapterOf(home: MainActivity) = listOf(home).findViewById<RecyclerView>(R.id.UI_Recycler).adapter as OrderListAdapter2
    /**
     * Compared as a set, so row order and duplicates do not matter.
     */
    private fun codes(home: MainActivity) = adapterOf(home).data.map { it.order_code }.toSet()

    private fun openList(): MainActivity {
        // Screens other test classes left open stay subscribed to the old bus and would take the events.
        com.talribex.distributionedition.freshEventBus()
        val home = openHome("13800000001", online = true)
        waitUntil { home.page("HomeListFragment") != null && codes(home).isNotEmpty() }
        return home
    }

    @Test
    fun atWorkTheListShowsThePoolCachesItAndHeadsItWithReceivedMessages() {
        // The pushed new-order message goes through DataCleaner.cleanUp before the screen opens,
        // and it becomes the single row in the header's message list.
        val push = Backend.server.pushNewOrder("HZ1003")
        DataCleaner.cleanUp(getGson().fromJson(push, SocketReceiveBean::class.java))
        val home = openList()
        assertEquals(pool, codes(home))
        assertEquals(pool, DataCleaner.cachedOrders.map { it.order_code }.toSet())
        // List position 0 is a header, not an order, and its UI_Rl holds the received messages.
        val header = (listOf(home).findViewById<RecyclerView>(R.id.UI_Recycler).layoutManager!!.findViewByPosition(0) as android.view.ViewGroup)
        val messages = header.findViewById<RecyclerView>(R.id.UI_Rl).adapter!!
        assertEquals(1, messages.itemCount)
    }

    @Test
    fun theGrabButtonTakesTheOrderOnTheServerAndOpensItsDetail() {
        val home = openList()
        val recycler = listOf(home).findViewById<RecyclerView>(R.id.UI_Recycler)
        val code = adapterOf(home).data[0].order_code
        // Adapter position 1 holds data[0] because the header takes position 0.
        recycler.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.UI_Submit).performClick()
        waitUntil { shadowOf(home).peekNextStartedActivity() != null }
        shadowOf(home).nextStartedActivity.let {
            assertEquals(OrderDetailActivity::class.java.name, it.component!!.className)
            assertEquals(code, it.getStringExtra("orderCode"))
        }
        assertEquals("抢单成功", ShadowToast.getTextOfLatestToast())
        // 1001 is the rider id the grab records for the logged-in rider.
        assertEquals(1001, state.order(code)!!.rider)
        waitUntil { code !in codes(home) }
    }

    @Test
    fun longPressGrabsUnlessAnotherGrabIsUnderWayAndATakenOrderIsRefused() {
        val home = openList()
        // While START_GRABBING_ORDERS is in effect, a long press does nothing, so HZ1002 keeps
        // rider 0. The later OTHER_GRABBING_ORDERS lets the next presses go through.
        EventBus.getDefault().post(BusEvent(EventType.START_GRABBING_ORDERS))
        EventBus.getDefault().post(BusEvent(EventType.LONG_PRESS_TO_GRAB_ORDERS, "HZ1002"))
        settle()
        assertEquals(0, state.order("HZ1002")!!.rider)
        EventBus.getDefault().post(BusEvent(EventType.OTHER_GRABBING_ORDERS))

        // HZ1002 is now taken on the server, so the next grab shows the taken toast and opens
        // nothing.
        state.order("HZ1002")!!.apply { rider = 1003; order_state = 3 }
        EventBus.getDefault().post(BusEvent(EventType.LONG_PRESS_TO_GRAB_ORDERS, "HZ1002"))
        waitUntil { ShadowToast.getLatestToast() != null }
        assertEquals("手慢了，订单已被抢", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(home).nextStartedActivity)

        EventBus.getDefault().post(BusEvent(EventType.LONG_PRESS_TO_GRAB_ORDERS, "HZ1001"))
        waitUntil { shadowOf(home).peekNextStartedActivity() != null }
        assertEquals("HZ1001", shadowOf(home).nextStartedActivity.getStringExtra("orderCode"))
        assertEquals(1001, state.order("HZ1001")!!.rider)
    }

    @Test
    fun pullToRefreshReloadsTheListFromTheServer() {
        val home = openList()
        // HZ1003 leaves the pool on the server, so after the pull to refresh only HZ1001 and
        // HZ1002 should remain.
        state.order("HZ1003")!!.apply { rider = 1003; order_state = 3 }
        listOf(home).findViewById<SmartRefreshLayout>(R.id.UI_Refresh).autoRefresh()
        waitUntil { codes(home) == pool }
        assertEquals(setOf("HZ1001", "HZ1002"), codes(home))
    }

    @Test
    fun aRecycledRowShowsTheLabelsOfItsNewOrder() {
        // The HZ1002 order JSON with a submit colour added is read as a ListBean, the way the list
        // reads it.
        val json = stubs.server.gson.toJson(orderJson(state.order("HZ1002")!!, 30.2741, 120.1551) + ("submit" to "#FF9800"))
        val first = getGson().fromJson(json, OrderBean.ListBean::class.java)
        // Both items are bound to one holder in turn. The second has a single label, so chips left
        // over from the first must not remain.
        val adapter = OrderListAdapter1().apply { items = listOf(first, first.copy(label = listOf(OrderBean.Label("需拍照", "#2196F3")))) }
        val row = adapter.onCreateViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), 0)
        adapter.onBindViewHolder(row, 0)
        adapter.onBindViewHolder(row, 1)
        val chips = row.rootView.findViewById<LinearLayout>(R.id.UI_OrderTag)
        assertEquals(listOf("需拍照"), (0 until chips.childCount).map { (chips.getChildAt(it) as TextView).text.toString() })
    }

    @Test
    fun aListPageWithAFractionalCountIsStillRead() {
        // A count of 1.5 is not a whole number, yet the page must still parse, with pagesize 15.
        val body = """{"code":200,"data":{"count":1.5,"pagesize":15,"pages":1,"list":[]}}"""
        val page: ResponseBean<OrderBean> = getGson().fromJson(body, ParameterizedTypeImpl(OrderBean::class.java))
        assertEquals(15, page.data!!.pagesize)
    }

    @Test
    fun aSideSwipeOverTheSlideBarOpensOrderManagement() {
        val home = openList()
        val slide = listOf(home).findViewById<View>(R.id.UI_Slide)
        val t = SystemClock.uptimeMillis()
        // A move from x 50 to 160 within 100 ms, with y nearly unchanged, is taken as a side swipe
        // over the slide bar.
        slide.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50f, 10f, 0))
        slide.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 160f, 12f, 0))
        assertEquals(OrderManagerActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}
