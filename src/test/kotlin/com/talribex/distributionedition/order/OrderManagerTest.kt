/*
 * Drives the order-management screen against the shared test server. A new rider gets four orders
 * in states 3, 11, 4 and 5, and the activity is built. The test then reads each ViewPager page's
 * RecyclerView adapter to see which order codes landed on which tab, and checks the tab badges and
 * the capacity label. It switches to the third page, makes every tab reload through the callback
 * the fragment left in SavedStateStore, opens a row, and finally posts the finish event on the
 * bus. The lists load asynchronously, so each check waits with waitUntil first.
 */
package com.talribex.distributionedition.order

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.util.SavedStateStore
import com.flyco.tablayout.SlidingTabLayout
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.order.detail.OrderDetailActivity
import com.talribex.distributionedition.activity.order.manager.OrderManagerActivity
import com.talribex.distributionedition.activity.order.manager.OrderManagerFragment
import com.talribex.distributionedition.adapter.MyOrderListAdapter
import com.talribex.distributionedition.waitUntil
import event.BusEvent
import event.EventType
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OrderManagerTest {
    companion object {
        /**
         * Reads Backend.server before any test runs; newRider and newOrder then lock and change
         * its state.
         */
        @BeforeClass @JvmStatic fun backend() { Backend.server }
    }

    @Test
    fun threeTabsListTheRidersOrdersPerStateWithCountsAndBadges() {
        val rider = newRider()
        // Both state 3 and state 11 are expected on the first tab, as asserted below. Each call
        // copies a seeded order under a fresh id, so the codes ("T" plus that id) never clash.
        val taken = newOrder("HZ1004", 3, rider.id); val arrived = newOrder("HZ1004", 11, rider.id)
        val onTheWay = newOrder("HZ1005", 4, rider.id); val done = newOrder("HZ1006", 5, rider.id)
        val act = Robolectric.buildActivity(OrderManagerActivity::class.java).setup().get()
        // Pages are found by fragment tag "0", "1" or "2". The result is null until that page's
        // view exists, and codes() then turns it into an empty set.
        fun list(page: Int) = act.supportFragmentManager.findFragmentByTag("$page")?.view?.findViewById<RecyclerView>(R.id.UI_Recycler)
        fun codes(page: Int) = (list(page)?.adapter as MyOrderListAdapter?)?.orders.orEmpty().map { it.order_code }.toSet()
        val tabs = act.findViewById<SlidingTabLayout>(R.id.UI_OrderTab)
        assertEquals(listOf("待取货", "配送中", "已完成"), (0..2).map { tabs.getTitleView(it).text.toString() })

        // Waiting for both counts at once keeps the asserts below off a half-loaded list.
        waitUntil { codes(0).size == 2 && codes(1).size == 1 }
        assertEquals(setOf(taken.order_code, arrived.order_code), codes(0))
        assertEquals(setOf(onTheWay.order_code), codes(1))
        waitUntil { tabs.getMsgView(1).visibility == View.VISIBLE }
        // The badges show 2 and 1: the two orders in states 3 and 11, and the one in state 4. The
        // finished tab's badge is not checked.
        assertEquals(listOf("2", "1"), (0..1).map { tabs.getMsgView(it).text.toString() })
        waitUntil { act.findViewById<TextView>(R.id.UI_ActionBar_End).text.isNotEmpty() }
        // The 3 equals the three unfinished orders added above, so the order in state 5 is not
        // expected to count.
        assertEquals("临时可接单数：3/4", act.findViewById<TextView>(R.id.UI_ActionBar_End).text.toString())

        act.findViewById<ViewPager>(R.id.UI_Order_Container).currentItem = 2
        waitUntil { codes(2) == setOf(done.order_code) }

        // The detail screen reports a change: every tab reloads from the server.
        newOrder("HZ1004", 3, rider.id)
        // Restoring the fragment's registered callback with an empty Bundle must reload every tab.
        // The order added just above then brings the first tab to three.
        SavedStateStore.callbacks[OrderManagerFragment::class.java.name]!!.restore(Bundle())
        waitUntil { codes(0).size == 3 }

        val rows = list(2)!!
        // Measuring and laying out by hand gives the list child views; without it getChildAt(0)
        // would find no row to click.
        rows.measure(0, 0); rows.layout(0, 0, 1000, 2000)
        rows.getChildAt(0).performClick()
        // The finished tab holds only the done order, so the started detail intent must carry its
        // code.
        shadowOf(act).nextStartedActivity.let {
            assertEquals(OrderDetailActivity::class.java.name, it.component!!.className)
            assertEquals(done.order_code, it.getStringExtra("orderCode"))
        }
        // The activity listens on the EventBus, and a FINISH_ACTIVITY event must finish it at
        // once.
        EventBus.getDefault().post(BusEvent(EventType.FINISH_ACTIVITY))
        assertTrue(act.isFinishing)
    }
}
