/*
 * Checks the home screen's map tab for rider 13800000003. After the order list loads, the test
 * switches to the map tab and matches the marker titles against both the home's list and the
 * server pool, then checks each marker's icon. It opens a marker's order, moves the camera away
 * and back with the location button, and then denies location to get the permission dialog. It
 * ends by checking the take-count label both plain and with one extra order allowed.
 */
package com.talribex.distributionedition.pop

import android.Manifest
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import app.location.LocationTracker
import app.order.OrderType
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.flyco.tablayout.CommonTabLayout
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.main.HomeMapFragment
import com.talribex.distributionedition.activity.order.detail.OrderDetailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MapTabTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { Backend.server }
    }

    /**
     * Found by phone in the server state. The test changes extra_orders on this object, and
     * clean() sets it back to 0.
     */
    private val rider = Backend.server.state.riders.first { it.phone == "13800000003" }

    @After fun clean() { rider.extra_orders = 0; tidyUp() }

    @Test
    fun mapTabMarksEachOrderOpensATappedOneAndShowsTheOrderCount() {
        val home = startHome().get()
        runUntil { home.getOrderList() != null }
        val tabs = home.findViewById<CommonTabLayout>(R.id.UI_Tab)
        (tabs.getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        var map: View? = null
        // The fragment appears under the tag HomeMapFragment once the tab is chosen, and its view
        // may need looper steps to exist.
        runUntil { map = home.supportFragmentManager.findFragmentByTag("HomeMapFragment")?.view; map != null }
        val aMap = map!!.descendant<MapView>()!!.map
        val orders = home.getOrderList()!!
        // Markers without a title are left out, so the rest should be exactly the order markers.
        val markers = aMap.mapScreenMarkers.filter { it.title != null }
        assertEquals(orders.map { it.order_code }.sorted(), markers.mapNotNull { it.title }.sorted())
        assertEquals(poolCodes().sorted(), markers.mapNotNull { it.title }.sorted())
        orders.forEach { o ->
            val m = markers.first { it.title == o.order_code }
            // Each marker's drawable must be built from the icon resource that OrderType maps the
            // order's icon value to.
            assertEquals(OrderType.fromIconType(o.icon).icon, shadowOf(m.view.drawable).createdFromResId)
        }
        markers.first().view.performClick()
        assertEquals(markers.first().title, home.awaitStart(OrderDetailActivity::class.java).getStringExtra("orderCode"))

        // Moving the camera away first shows that the button really recentres on the last fix.
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(30.0, 120.0), 10f))
        map!!.findViewById<ImageButton>(R.id.UI_Location).performClick()
        assertEquals(LocationTracker.getLastLocation(), aMap.cameraPosition.target)
        // With fine location denied, the same button must open a dialog instead.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        map!!.findViewById<ImageButton>(R.id.UI_Location).performClick()
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).any { it.startsWith("检测到定位权限未打开") })

        val label = map!!.findViewById<TextView>(R.id.UI_OrderTakeCount)
        // The server's active orders for this rider give the count; max_orders gives the limit.
        val taken = Backend.server.state.activeOrders(rider).size
        home.refreshOrderCount()
        runUntil { label.visibility == View.VISIBLE && label.text == "可接单数：$taken/${rider.max_orders}" }
        // One extra order raises the limit by one and switches the label to its other prefix.
        rider.extra_orders = 1
        home.refreshOrderCount()
        runUntil { label.text == "临时可接单数：$taken/${rider.max_orders + 1}" }
    }
}
