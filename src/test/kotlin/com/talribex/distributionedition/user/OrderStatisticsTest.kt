/*
 * Tests the order statistics screen for rider 13800000001 against the stub server's order data.
 * The day test picks the date of the rider's latest finished order on the date dialog's number
 * wheels. It then checks that the completed count, tab label and income reload for that date. The
 * month test checks that the month list starts at the current month with seven items, and that one
 * footer tap grows it to thirteen and swaps the footer to the one-year notice. all flattens a view
 * tree so views in dialogs and fragments can be found without ids.
 */
package com.talribex.distributionedition.user

import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.user.statistics.OrderStatisticsActivity
import com.talribex.distributionedition.loginAs
import com.talribex.distributionedition.waitUntil
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.State
import stubs.server.day
import java.time.YearMonth

@RunWith(RobolectricTestRunner::class)
class OrderStatisticsTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { Backend.server }
    }

    /**
     * Depth-first, each parent before its children: a group with two leaf children gives [group,
     * child0, child1].
     */
    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
    private fun text(a: OrderStatisticsActivity, id: Int) = a.findViewById<TextView>(id)?.text?.toString().orEmpty()

    @Test
    fun dayFiguresReloadForThePickedDate() {
        val rider = loginAs("13800000001")
        val a = Robolectric.buildActivity(OrderStatisticsActivity::class.java).setup().get()
        // Waiting for the first load to fill in keeps its figures from being mistaken for the
        // reload awaited below.
        waitUntil { text(a, R.id.UI_CancelCount).isNotEmpty() }
        val finished = Backend.server.state.orders.filter { it.rider == rider.id && it.order_state in State.FINISHED }
        val picked = day(finished.maxOf { it.finsh_time })
        a.findViewById<TabLayout>(R.id.UI_Tab).getTabAt(0)!!.select()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Only wheels still attached to a parent are kept, leaving year, month and day as indexes
        // 0, 1 and 2 in view order.
        val wheels = all(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<NumberPicker>().filter { it.parent != null }
        // The month wheel counts from zero, so March is set as 2. Setting value does not fire the
        // change listener, so the test calls it itself with the old and new values.
        listOf(picked.year, picked.monthValue - 1, picked.dayOfMonth).forEachIndexed { i, v ->
            val w = wheels[i]; val old = w.value; w.value = v
            shadowOf(w).onValueChangeListener.onValueChange(w, old, v)
        }
        all(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<TextView>().first { it.text == "确认" }.performClick()
        // Expected figure: finished orders of this rider whose day equals the picked one. Seeing
        // it proves the screen reloaded for the new date.
        val done = finished.count { day(it.finsh_time) == picked }.toString()
        waitUntil { text(a, R.id.UI_CompleteCount) == done }
        val tab = a.findViewById<TabLayout>(R.id.UI_Tab).getTabAt(0)!!.customView as TextView
        // The label has no zero padding: month 3 and day 5 appear as 3 and 5.
        assertEquals("${picked.year}-${picked.monthValue}-${picked.dayOfMonth}", tab.text.toString())
        assertEquals("15.00", text(a, R.id.UI_OrderIncome))
    }

    @Test
    fun monthTabShowsSixMonthsThenLoadsTheSecondPageOnce() {
        loginAs("13800000001")
        val a = Robolectric.buildActivity(OrderStatisticsActivity::class.java).setup().get()
        a.findViewById<TabLayout>(R.id.UI_Tab).getTabAt(1)!!.select()
        // The lambda finds the list again on each call. Measuring and laying it out with a tall
        // height makes the RecyclerView create its rows, since no layout pass runs otherwise.
        val rows = { a.supportFragmentManager.fragments.last().view?.let { all(it) }?.filterIsInstance<RecyclerView>()?.firstOrNull()
            ?.apply { measure(0, 0); layout(0, 0, 1000, 20000) } }
        // Seven items: six months plus the footer row.
        waitUntil { rows()?.adapter?.itemCount == 7 }
        val first = rows()!!.getChildAt(0)
        assertEquals(YearMonth.now(stubs.server.ZONE).toString(), first.findViewById<TextView>(R.id.UI_Time).text.toString())
        val footer = { rows()!!.let { it.getChildAt(it.childCount - 1).findViewById<TextView>(R.id.UI_Customer) } }
        assertEquals("查看六个月前的订单", footer().text.toString())
        footer().performClick()
        // The second page adds six older months (12 plus footer); after it the footer shows the
        // end notice instead of offering more.
        waitUntil { rows()!!.adapter!!.itemCount == 13 }
        assertEquals("~ 仅展示近一年内订单 ~", footer().text.toString())
    }
}
