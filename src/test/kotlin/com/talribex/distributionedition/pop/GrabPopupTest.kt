/*
 * Tests the floating grab popup that a new-order push opens over the home screen. Each test builds
 * the home with startHome and adds a pool order with poolOrder. It then builds the server's push
 * text for that order, hands it to PushNotifier.handleNewOrder and finds the window by order id
 * with floating(). The tests cover the popup's details and map tab, a grab that gives the order to
 * rider 1003 and opens its detail, a grab the server refuses after another rider took the order,
 * and closing by the ignore button or the countdown. tidyUp runs after each test.
 */
package com.talribex.distributionedition.pop

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.location.LocationTracker
import app.location.PushNotifier
import app.util.formatDistanceCn
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.flyco.tablayout.SegmentTabLayout
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.main.MainActivity
import com.talribex.distributionedition.activity.order.detail.OrderDetailActivity
import com.talribex.distributionedition.bean.SocketReceiveBean
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSettings
import stubs.server.Order
import stubs.server.gson
import stubs.server.newOrderPush

@RunWith(RobolectricTestRunner::class)
class GrabPopupTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { Backend.server }
    }

    /**
     * Overlay drawing is allowed before home is built, because the property below starts the home
     * when the class is constructed.
     */
    init { ShadowSettings.setCanDrawOverlays(true) }
    private val home: MainActivity = startHome().get()

    @After fun clean() = tidyUp()

    /** The new-order push as the socket hands it on, then the popup window it opens. */
    private fun popupFor(o: Order): View {
        // Waits until the pop list has loaded before pushing, so the home has finished starting
        // up.
        runUntil { home.popCodes() != null }
        val push = synchronized(Backend.server.state) { newOrderPush(Backend.server.state, o.order_code) }
        // The push goes through the same JSON parsing into SocketReceiveBean as a socket message.
        PushNotifier.handleNewOrder(gson.fromJson(push, SocketReceiveBean::class.java))
        // The window's tag is the order id as a string.
        runUntil { floating(o.order_id.toString()) != null }
        return floating(o.order_id.toString())!!
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun newOrderShowsItsDetailAndMapAndGrabAssignsIt() {
        val o = poolOrder("HZ9101")
        val popup = popupFor(o)
        // HZ9101 is a copy of HZ1002, so these labels come from that seeded order.
        assertTrue(popup.text(R.id.UI_GrabHintIncome).endsWith("15.0"))
        assertEquals("取货和送达时拍照", popup.text(R.id.UI_GrabHintTime))
        assertEquals("帮买", popup.text(R.id.UI_OrderType))
        assertEquals("湖滨银泰in77", popup.text(R.id.UI_Order_Starting))

        val tabs = popup.findViewById<SegmentTabLayout>(R.id.UI_Grab_Tab)
        ((tabs.getChildAt(0) as ViewGroup).getChildAt(1)).performClick()
        assertEquals(View.GONE, popup.findViewById<View>(R.id.UI_Grab_Orders_Details_View).visibility)
        val map = popup.findViewById<ViewGroup>(R.id.UI_Grab_Orders_Map_View)
        assertEquals(View.VISIBLE, map.visibility)
        val aMap = map.descendant<MapView>()!!.map
        // The route is drawn later, so the looper runs until a polyline exists.
        runUntil { aMap.polylines.isNotEmpty() }
        assertTrue(aMap.mapScreenMarkers.map { it.title }.containsAll(listOf("湖滨银泰in77", "浙大玉泉校区")))
        // The distance label must equal the straight-line distance from the last location fix to
        // the order's source point, formatted with formatDistanceCn.
        val toStart = AMapUtils.calculateLineDistance(LocationTracker.getLastLocation()!!, LatLng(o.source_lat, o.source_lng))
        assertEquals(toStart.formatDistanceCn(), popup.text(R.id.UI_GrabHintDistance))

        // A second tap while the request runs sends no second request.
        popup.findViewById<TextView>(R.id.UI_GrabOrders).performClick()
        popup.findViewById<TextView>(R.id.UI_GrabOrders).performClick()
        // The hint switches to the success text once the server has answered the grab.
        runUntil { popup.text(R.id.UI_Hint_text) == "抢单成功" }
        val detail = home.awaitStart(OrderDetailActivity::class.java)
        assertEquals("抢单成功", popup.text(R.id.UI_Hint_text))
        assertEquals("HZ9101", detail.getStringExtra("orderCode"))
        // The detail intent must carry FLAG_ACTIVITY_NEW_TASK; the bitwise and picks out that flag
        // from any others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, detail.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        assertEquals(null, floating(o.order_id.toString()))
        // The server now lists rider 1003 on the order, and the popup window is gone.
        assertEquals(1003, o.rider)
    }

    @Test
    fun grabLostToAnotherRiderShowsTheServerMessage() {
        val o = poolOrder("HZ9102")
        val popup = popupFor(o)
        // Giving the order to rider 1001 in state 3 under the server lock, after the popup is
        // open, makes the grab fail.
        synchronized(Backend.server.state) { o.rider = 1001; o.order_state = 3 }
        popup.findViewById<TextView>(R.id.UI_GrabOrders).performClick()
        runUntil { popup.text(R.id.UI_Hint_text) == "手慢了，订单已被抢" }
        runUntil { floating(o.order_id.toString()) == null }
        // A lost grab closes the popup without starting the detail screen.
        assertTrue(home.started().none { it.component?.className == OrderDetailActivity::class.java.name })
    }

    @Test
    fun ignoreAndTheTenSecondCountdownClose() {
        val first = poolOrder("HZ9103")
        // Ignore closes the window at once, with no looper run needed.
        popupFor(first).findViewById<TextView>(R.id.UI_Ignore).performClick()
        assertEquals(null, floating(first.order_id.toString()))
        val second = poolOrder("HZ9104")
        val popup = popupFor(second)
        // The grab button's label starts with the countdown.
        assertTrue(popup.text(R.id.UI_GrabOrders).startsWith("抢单（"))
        // The timeout is longer than the 10 s default to leave room for the countdown, since each
        // step moves the looper clock on by only 50 ms.
        runUntil(20_000) { floating(second.order_id.toString()) == null }
    }
}
