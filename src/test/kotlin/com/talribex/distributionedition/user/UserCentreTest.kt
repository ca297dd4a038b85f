/*
 * Robolectric tests that drive the user-centre screens against the stub backend and check what
 * they show and which activities they start. Each test logs in by phone number through loginAs,
 * builds an activity with Robolectric, and polls with waitUntil until the asynchronous load has
 * filled a view. It then asserts texts and the intents recorded by the activity's shadow. The
 * points test adds records to the shared server state and removes them in a finally block, so
 * later tests see the state as it was.
 */
package com.talribex.distributionedition.user

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quadera.lib.activity.WebViewActivity
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.main.MainActivity
import com.talribex.distributionedition.activity.user.JoinResultActivity
import com.talribex.distributionedition.activity.user.UserInfoActivity
import com.talribex.distributionedition.activity.user.UserLevelActivity
import com.talribex.distributionedition.activity.user.UserSkillActivity
import com.talribex.distributionedition.activity.user.setting.SettingActivity
import com.talribex.distributionedition.activity.user.wallet.ComplainWebViewActivity
import com.talribex.distributionedition.bean.UserInfoBean
import com.talribex.distributionedition.loginAs
import com.talribex.distributionedition.request.URL
import com.talribex.distributionedition.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.PointLog

@RunWith(RobolectricTestRunner::class)
class UserCentreTest {
    companion object {
        /**
         * This only reads Backend.server, so whatever its first access sets up is done before the
         * first test of the class builds an activity.
         */
        @BeforeClass @JvmStatic fun backend() { Backend.server }
    }

    /**
     * Returns an empty string when the view is missing or has no text, so waitUntil can poll with
     * isNotEmpty before anything is bound.
     */
    private fun text(v: android.app.Activity, id: Int) = v.findViewById<TextView>(id)?.text?.toString().orEmpty()
    /**
     * nextStartedActivity pops the intent from the shadow's queue, so each call returns the next
     * one or null. Nothing waits here, so the click must start the activity synchronously, or the
     * !! on component throws.
     */
    private fun started(a: android.app.Activity) = shadowOf(a).nextStartedActivity

    @Test
    fun userCentreShowsTheServersFiguresAndOpensItsPages() {
        // The phone number chooses the stub rider, and the figures asserted below hold only for
        // that rider's server data.
        loginAs("13800000001")
        val a = Robolectric.buildActivity(UserInfoActivity::class.java).setup().get()
        // A filled name means the user-info response has been bound; the other fields asserted
        // below come from the same response.
        waitUntil { text(a, R.id.UI_UserName).isNotEmpty() }
        assertEquals("张帮手", text(a, R.id.UI_UserName))
        assertEquals("工号：1001", text(a, R.id.UI_UserCode))
        assertEquals("白银帮手", text(a, R.id.UI_UserLevel))
        assertEquals("125积分", text(a, R.id.UI_UserScore))
        assertEquals("2", text(a, R.id.UI_Order_Mouth))
        a.findViewById<View>(R.id.UI_ActionBar_End).performClick()
        started(a).let {
            assertEquals(SettingActivity::class.java.name, it.component!!.className)
            // The settings page receives the loaded UserInfoBean as a Serializable extra, and id
            // 1001 shows it is the server's user.
            assertEquals(1001, (it.getSerializableExtra("data") as UserInfoBean).id)
        }
        a.findViewById<View>(R.id.UI_UserGuide).performClick()
        started(a).let {
            assertEquals(WebViewActivity::class.java.name, it.component!!.className)
            assertEquals("帮手手册", it.getStringExtra("title"))
            assertEquals(URL.notebookUrl, it.getStringExtra("url"))
            assertTrue(it.getBooleanExtra("canBackStack", false))
        }
        a.findViewById<View>(R.id.UI_Complain).performClick()
        // Each click is checked before the next one, so every started call pops only the intent of
        // its own click.
        assertEquals(ComplainWebViewActivity::class.java.name, started(a).component!!.className)
        a.findViewById<View>(R.id.UI_ActionBar_Back).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun pointsLogPagesThroughTheServersRecords() {
        val rider = loginAs("13800000002")
        // Twenty logs with ids 9001 to 9020: even i gives +3 and odd i gives -1, and create_time =
        // i makes 记录20 the newest, with +3.
        val logs = (1..20).map { i -> PointLog().apply { id = 9000 + i; this.rider = rider.id; point = if (i % 2 == 0) 3 else -1; remark = "记录$i"; create_time = i.toLong() } }
        Backend.server.state.points += logs
        // The logs are removed in finally even when an assertion fails, because the server state
        // is shared with other tests.
        try {
            val a = Robolectric.buildActivity(UserLevelActivity::class.java).setup().get()
            val list = { a.findViewById<RecyclerView>(R.id.UI_Recycler)?.adapter?.itemCount ?: 0 }
            // The first page shows 15 rows. Load more brings in the remaining 5 for 20, and
            // isNoMoreData shows that paging has stopped.
            waitUntil { list() == 15 }
            a.findViewById<SmartRefreshLayout>(R.id.UI_Refresh).autoLoadMore()
            waitUntil { list() == 20 }
            assertTrue(a.findViewById<SmartRefreshLayout>(R.id.UI_Refresh).isNoMoreData)
            // Measuring and laying out at a fixed size makes the RecyclerView create its child
            // views; without this, getChildAt(0) is null. Row 0 holds the newest log, so the list
            // runs newest first.
            val first = a.findViewById<RecyclerView>(R.id.UI_Recycler).apply { measure(0, 0); layout(0, 0, 1000, 3000) }.getChildAt(0)
            assertEquals("记录20", first.findViewById<TextView>(R.id.UI_Name).text.toString())
            assertEquals("+3分", first.findViewById<TextView>(R.id.UI_Amount).text.toString())
        } finally { Backend.server.state.points -= logs }
    }

    @Test
    fun skillsShowOrderCountAndWhichAreOpen() {
        loginAs("13800000003")
        val a = Robolectric.buildActivity(UserSkillActivity::class.java).setup().get()
        waitUntil { text(a, R.id.UI_OrderAcceptCount).isNotEmpty() }
        assertEquals("0单", text(a, R.id.UI_OrderAcceptCount))
        val rows = a.findViewById<RecyclerView>(R.id.UI_RecyclerView).apply { measure(0, 0); layout(0, 0, 1000, 3000) }
        // Reads the status text of every laid-out row in adapter order. The expected list below
        // has four skills, with only the first one open for this rider.
        val states = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.UI_SkillStatus).text.toString() }
        assertEquals(listOf("已开通", "未开通", "未开通", "未开通"), states)
    }

    @Test
    fun joinResultReturnsHomeAsANewTask() {
        // No login is needed, because the page only starts MainActivity.
        val a = Robolectric.buildActivity(JoinResultActivity::class.java).setup().get()
        a.findViewById<View>(R.id.UI_BackHomePage).performClick()
        started(a).let {
            assertEquals(MainActivity::class.java.name, it.component!!.className)
            // The flags are compared exactly, so any extra flag on the intent fails the assertion.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, it.flags)
        }
    }

    @Test
    fun complaintPageGivesTheUsersKeyToThePage() {
        val key = loginAs("13800000001").key
        val intent = Intent(RuntimeEnvironment.getApplication(), ComplainWebViewActivity::class.java)
            .putExtra("title", "投诉").putExtra("url", URL.complainUrl)
        val a = Robolectric.buildActivity(ComplainWebViewActivity::class.java, intent).setup().get()
        // The page registers a JavaScript interface named "device". The shadow WebView hands it
        // out so getToken can be called directly, as the page's script would, and it must return
        // the logged-in key.
        val bridge = shadowOf(a.getWebView()).getJavascriptInterface("device") as ComplainWebViewActivity.TokenBridge
        assertEquals(key, bridge.getToken())
    }
}
