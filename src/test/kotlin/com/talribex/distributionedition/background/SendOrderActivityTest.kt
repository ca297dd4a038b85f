/*
 * Tests the dispatch screen SendOrderActivity against the stub server. dispatched asks the server
 * to dispatch an order to the logged-in rider and reads the pushed message's data as a
 * SendOrderBean; open starts the screen with it. Each test instance logs the rider in with work =
 * 1 and takes one AMap fix before its test runs. After each test, putOrdersBack marks unanswered
 * dispatches state 2 and puts HZ1003 back with rider 0 and order_state 2, under the server-state
 * lock, so other tests find the same pool.
 */
package com.talribex.distributionedition.background

import android.content.Intent
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.JsonParser
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.main.SendOrderActivity
import com.talribex.distributionedition.activity.order.detail.OrderDetailActivity
import com.talribex.distributionedition.bean.SendOrderBean
import com.talribex.distributionedition.loginAs
import com.talribex.distributionedition.request.gson
import com.talribex.distributionedition.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SendOrderActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { Backend.server }
    }

    private val server = Backend.server
    /**
     * JUnit makes a new instance for each test, so this login runs again before every test.
     */
    private val rider = loginAs("13800000003").apply { work = 1 }

    /**
     * Kotlin runs property initialisers and init blocks in order, so the fix is taken after the
     * rider is logged in.
     */
    init { fixAt(30.2741, 120.1551) }

    @After fun putOrdersBack() {
        synchronized(server.state) {
            // A dispatch still at state 0 is unanswered; state 2 is what a refusal leaves, as the
            // refusing test asserts.
            server.state.dispatches.filter { it.state == 0 }.forEach { it.state = 2 }
            server.state.order("HZ1003")!!.apply { rider = 0; order_state = 2 }
        }
    }

    /** The `data` of the dispatch_order message the server pushes for [code]. */
    private fun dispatched(code: String): SendOrderBean =
        gson.fromJson(JsonParser.parseString(server.dispatch(code, rider.phone)).asJsonObject["data"], SendOrderBean::class.java)

    private fun open(bean: SendOrderBean) =
        Robolectric.buildActivity(SendOrderActivity::class.java, Intent().putExtra("data", bean)).setup().get()

    private fun SendOrderActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun acceptingAssignsTheOrderAndOpensIt() {
        val bean = dispatched("HZ1003")
        val activity = open(bean)
        assertEquals("¥18.00", activity.text(R.id.UI_Price))
        assertEquals("黄龙体育中心", activity.text(R.id.UI_StartAddress))
        assertEquals("订单编号：HZ1003", activity.text(R.id.UI_OrderCode))
        // There is one tag view for each entry in bean.tag, and the start distance must be filled
        // in.
        assertEquals(bean.tag.size, activity.findViewById<LinearLayout>(R.id.UI_OrderTag).childCount)
        assertTrue(activity.text(R.id.UI_StartDistance).isNotEmpty())
        // A back press does not close the screen; it stays open until the rider answers.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)

        activity.findViewById<TextView>(R.id.UI_Accept).performClick()
        // Accept finishes the screen and opens the order detail. On the server it sets this rider
        // on HZ1003 with order_state 3.
        waitUntil { activity.isFinishing }
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(OrderDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("HZ1003", detail.getStringExtra("orderCode"))
        server.state.order("HZ1003")!!.let { assertEquals(rider.id, it.rider); assertEquals(3, it.order_state) }
    }

    @Test
    fun refusingFreesTheOrderAndTheCountdownCloses() {
        val activity = open(dispatched("HZ1001"))
        activity.findViewById<TextView>(R.id.UI_Refuse).performClick()
        waitUntil { activity.isFinishing }
        // A refusal sets the newest dispatch to state 2 and leaves HZ1001 with rider 0.
        assertEquals(2, server.state.dispatches.last().state)
        assertEquals(0, server.state.order("HZ1001")!!.rider)

        // countdown 1 puts (1s) at the end of the accept label.
        val timed = open(dispatched("HZ1002").apply { countdown = 1 })
        assertTrue(timed.text(R.id.UI_Accept).endsWith("(1s)"))
        // Each poll advances the main looper 200 ms, so the one-second timer runs out within the 5
        // s limit. The screen then closes without starting any activity.
        waitUntil(5000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); timed.isFinishing }
        assertEquals(null, shadowOf(timed).nextStartedActivity)
    }
}
