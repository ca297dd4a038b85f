/*
 * Robolectric tests of the withdraw-record list, the monthly transaction list with its month
 * picker and retry, and the transaction detail page. Before the class runs, 16 refused withdrawals
 * are added in a month two months back, so that month has more than one page of 15. The helpers
 * list and rows find the fragment in a container and lay out its RecyclerView tall enough to
 * create every row, then return the rows. Expected counts come from the stub server state at run
 * time and are not hard-coded, so they follow whatever seed data it holds.
 */
package com.talribex.distributionedition.wallet

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.github.kittinunf.fuel.core.FuelManager
import com.google.android.material.tabs.TabLayout
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.user.wallet.transaction.TransactionDetailActivity
import com.talribex.distributionedition.activity.user.wallet.transaction.TransactionRecordActivity
import com.talribex.distributionedition.activity.user.wallet.withdraw.WithDrawRecordActivity
import com.talribex.distributionedition.loginAs
import com.talribex.distributionedition.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.Record
import stubs.server.ZONE
import java.time.YearMonth

@RunWith(RobolectricTestRunner::class)
class RecordsTest {
    companion object {
        /** A month with 16 refused (refunded) withdrawals of rider 1001 and nothing else: two pages of 15. */
        val month: YearMonth = YearMonth.now(ZONE).minusMonths(2)

        @BeforeClass @JvmStatic fun backend() {
            val st = Backend.server.state
            // All 16 records fall at noon on the 15th in ZONE. With create_time = t - i, WF0 is
            // the newest and WF15 the oldest.
            val t = month.atDay(15).atTime(12, 0).atZone(ZONE).toEpochSecond()
            synchronized(st) {
                // The check on WF0 adds the records only if the state does not hold them yet.
                if (st.records.none { it.id == "WF0" }) repeat(16) { i ->
                    st.records += Record().apply {
                        id = "WF$i"; rider = 1001; inout_type = 19; amount = 50.0; state = 5; bank_id = "B2005"
                        reason = "银行卡信息有误"; remark = "提现到招商银行(8888)"; create_time = t - i
                    }
                }
            }
        }
    }

    private val st get() = Backend.server.state

    /**
     * Returns the refresh layout and the rows. Before the fragment has a view, both are empty or
     * null, so waitUntil conditions keep polling.
     */
    private fun list(a: FragmentActivity, container: Int): Pair<SmartRefreshLayout?, List<View>> {
        val v = a.supportFragmentManager.findFragmentById(container)?.view
        // A 40000-pixel height lets the RecyclerView create every row, 16 included, and not only
        // those that fit on a screen.
        val rv = v?.findViewById<RecyclerView>(R.id.UI_Recycler)?.apply { measure(0, 0); layout(0, 0, 1000, 40000) }
        return v?.findViewById<SmartRefreshLayout>(R.id.UI_Refresh) to (0 until (rv?.childCount ?: 0)).map { rv!!.getChildAt(it) }
    }
    private fun rows(a: FragmentActivity, container: Int) = list(a, container).second
    private fun name(row: View) = row.findViewById<TextView>(R.id.UI_Name).text.toString()
    private fun started(a: Activity): Intent {
        waitUntil { shadowOf(a).peekNextStartedActivity() != null }
        return shadowOf(a).nextStartedActivity
    }
    /**
     * Flattens the view tree depth-first, root first.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun withdrawRecordsListUnderReviewAndPagedHistoryAndOpenTheWithdrawDetail() {
        loginAs("13800000001")
        // Splits rider 1001's type-19 records: state 0 is expected in the under-review tab, and
        // all others in the history tab.
        val (review, history) = synchronized(st) { st.records.filter { it.rider == 1001 && it.inout_type == 19 }.partition { it.state == 0 } }
        val a = Robolectric.buildActivity(WithDrawRecordActivity::class.java).setup().get()
        // The under-review tab is checked only if the rider has such records, and its first page
        // shows at most 15.
        if (review.isNotEmpty()) {
            waitUntil { rows(a, R.id.UI_FrameLayout).size == minOf(15, review.size) }
            assertTrue(rows(a, R.id.UI_FrameLayout).all { name(it) == "审核中" })
        }
        a.findViewById<TabLayout>(R.id.UI_Tab).getTabAt(1)!!.select()
        // The history tab shows a first page of 15, and load more brings the rest. This relies on
        // the history having more than 15 records, which the 16 seeded ones ensure.
        waitUntil { rows(a, R.id.UI_FrameLayout).size == 15 }
        list(a, R.id.UI_FrameLayout).first!!.autoLoadMore()
        waitUntil { rows(a, R.id.UI_FrameLayout).size == history.size }
        rows(a, R.id.UI_FrameLayout).first().performClick()
        val detail = started(a)
        assertEquals(TransactionDetailActivity::class.java.name, detail.component!!.className)
        // The first row is the newest history record, and the detail is opened in withdraw mode.
        assertEquals(history.maxByOrNull { it.create_time }!!.id, detail.getStringExtra("transactionCode"))
        assertTrue(detail.getBooleanExtra("isFromWithdraw", false))
    }

    @Test
    fun transactionRecordsFilterByTabAndPickedMonthAndPageOn() {
        loginAs("13800000001")
        val now = YearMonth.now()
        val a = Robolectric.buildActivity(TransactionRecordActivity::class.java).setup().get()
        val end = a.findViewById<TextView>(R.id.UI_ActionBar_End)
        assertEquals("${now.year}年${now.monthValue}月", end.text.toString())
        // These are the current month's records by the server's zone, which the 全部 tab should list
        // in full.
        val mine = synchronized(st) { st.records.filter { it.rider == 1001 && YearMonth.from(stubs.server.day(it.create_time)) == YearMonth.now(ZONE) } }
        val tabs = a.findViewById<TabLayout>(R.id.UI_Tab)
        tabs.getTabAt(1)!!.select() // 订单
        val orders = mine.count { it.inout_type == 1 || it.inout_type == 3 }
        // Types 1 and 3 make up the 订单 tab, and each of its row names ends with 收入.
        waitUntil { rows(a, R.id.UI_Container).size == orders && rows(a, R.id.UI_Container).all { name(it).endsWith("收入") } }
        tabs.getTabAt(0)!!.select() // 全部: fewer than a page, so paging has ended for this month
        waitUntil { rows(a, R.id.UI_Container).size == mine.size }

        end.performClick()
        val wheels = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<NumberPicker>()
        // The month wheel is zero-based: for March it holds 2.
        assertEquals(listOf(now.year, now.monthValue - 1), wheels.map { it.value }) // opens on the shown month
        // Calls the registered listeners directly, as a scroll would, so the dialog takes the
        // seeded month's year and month.
        shadowOf(wheels[0]).onValueChangeListener.onValueChange(wheels[0], now.year, month.year)
        shadowOf(wheels[1]).onValueChangeListener.onValueChange(wheels[1], wheels[1].value, month.monthValue - 1)
        // The confirm button is found by its text.
        views(ShadowDialog.getLatestDialog().window!!.decorView).first { (it as? TextView)?.text == "确认" }.performClick()
        assertEquals("${month.year}年${month.monthValue}月", end.text.toString())
        // The seeded month holds only the 16 records: 15 on the first page, then 16 after load
        // more.
        waitUntil { rows(a, R.id.UI_Container).size == 15 }
        list(a, R.id.UI_Container).first!!.autoLoadMore()
        waitUntil { rows(a, R.id.UI_Container).size == 16 }
        assertTrue(rows(a, R.id.UI_Container).all { it.findViewById<TextView>(R.id.UI_Amount).text.toString() == "-50.00" })
        rows(a, R.id.UI_Container)[15].performClick()
        // Row 15 is the oldest record, WF15.
        assertEquals("WF15", started(a).getStringExtra("transactionCode"))
    }

    @Test
    fun retryAfterAFailedLoadKeepsTheMonthInTheHeader() {
        loginAs("13800000001")
        val mine = synchronized(st) { st.records.count { it.rider == 1001 && YearMonth.from(stubs.server.day(it.create_time)) == YearMonth.now(ZONE) } }
        val error = { a: Activity -> views(a.window.decorView).firstOrNull { (it as? TextView)?.text == "加载失败，点击重试" && it.isShown } }
        // The expired key makes the first load fail. The finally block logs in again, so the retry
        // below is sent with a valid key.
        FuelManager.instance.baseHeaders = mapOf("key" to "expired-key", "uuid" to "1")
        val a = try {
            Robolectric.buildActivity(TransactionRecordActivity::class.java).setup().get().also { a -> waitUntil { error(a) != null } }
        } finally { loginAs("13800000001") }
        (error(a)!!.parent as View).performClick()
        waitUntil { rows(a, R.id.UI_Container).isNotEmpty() }
        // After the retry, the list holds exactly the current month's records, which shows the
        // header month was kept.
        assertEquals(mine, rows(a, R.id.UI_Container).size)
    }

    @Test
    fun transactionDetailShowsTitleAmountStatusAndRows() {
        loginAs("13800000001")
        fun open(code: String, fromWithdraw: Boolean) = Robolectric.buildActivity(TransactionDetailActivity::class.java,
            Intent().putExtra("transactionCode", code).putExtra("isFromWithdraw", fromWithdraw)).setup().get()
                .also { a -> waitUntil { a.findViewById<RecyclerView?>(R.id.UI_Recycler) != null } }
        fun keys(a: Activity) = a.findViewById<RecyclerView>(R.id.UI_Recycler).run {
            measure(0, 0); layout(0, 0, 1000, 4000)
            (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.UI_Key).text.toString() }
        }
        val status = { a: Activity -> a.findViewById<TextView>(R.id.UI_Transaction_Status) }

        val income = open("RHZ1006", false)
        assertEquals("订单收入", income.findViewById<TextView>(R.id.UI_ActionBar_Title).text.toString())
        // RHZ1006 is an income of 15.00, shown with a plus sign and a space.
        assertEquals("+ 15.00", income.findViewById<TextView>(R.id.UI_Balance).text.toString())
        assertEquals(listOf("类型", "总金额", "提成比例", "收入时间", "订单编号"), keys(income))

        val paid = open("W2004", true)
        val failed = open("WF0", true)
        assertEquals("提现详情", failed.findViewById<TextView>(R.id.UI_ActionBar_Title).text.toString())
        // The refused withdrawal's 50.00 is shown as a plus amount, with no space after the sign.
        assertEquals("+50.00", failed.findViewById<TextView>(R.id.UI_Balance).text.toString())
        assertEquals("提现成功", status(paid).text.toString())
        assertEquals("提现失败", status(failed).text.toString())
        // Paid and failed withdrawals use different status colours.
        assertNotEquals(status(paid).currentTextColor, status(failed).currentTextColor)
        // A failed withdrawal has an extra 失败原因 row at the end.
        assertEquals(listOf("姓名", "银行", "银行卡号", "申请时间", "提现编号", "失败原因"), keys(failed))
    }
}
