/*
 * Tests the self-check screen and the join form against the stub backend. rows lays out the check
 * list and keys its rows by title, and value reads one row's value. finished treats a visible
 * re-check button as the end of a check run. The self-check test turns GPS off, waits for the four
 * rows to be graded, and follows the location row to the app's settings page. It then follows the
 * work row to start work, and restores rider.work afterwards. join drives the whole recruitment
 * form and returns the record the server stored; the two join tests check its district code and
 * amount.
 */
package com.talribex.distributionedition.user

import android.content.Context
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.user.JoinActivity
import com.talribex.distributionedition.activity.user.JoinResultActivity
import com.talribex.distributionedition.activity.user.SystemCheckActivity
import com.talribex.distributionedition.loginAs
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SelfCheckAndJoinTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { Backend.server }
    }

    private fun rows(a: SystemCheckActivity): Map<String, View> {
        // Without the measure and layout call with a tall height, the RecyclerView would have no
        // child rows to read. associateBy keeps only the last row if two titles repeat.
        val rv = a.findViewById<RecyclerView>(R.id.UI_Recycler).apply { measure(0, 0); layout(0, 0, 1000, 4000) }
        return (0 until rv.childCount).map { rv.getChildAt(it) }.associateBy { it.findViewById<TextView>(R.id.UI_Title).text.toString() }
    }
    private fun value(a: SystemCheckActivity, row: String) = rows(a)[row]!!.findViewById<TextView>(R.id.UI_Value).text.toString()
    private fun finished(a: SystemCheckActivity) = a.findViewById<View>(R.id.UI_ReCheck).visibility == View.VISIBLE

    @Test
    fun selfCheckGradesTheFourRowsAndStartsWork() {
        val rider = loginAs("13800000001")
        // The network row grades a real round trip: one request first, so a cold JVM's class loading doesn't count.
        com.github.kittinunf.fuel.core.FuelManager.instance.post("/v1/work/check").response()
        val app = RuntimeEnvironment.getApplication()
        // With the GPS provider off, the location row reads "无" and counts as a fault.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // The rider lives in server state that outlives this test, so finally puts work back to 0
        // even when an assertion fails.
        try {
            val a = Robolectric.buildActivity(SystemCheckActivity::class.java).setup().get()
            // Each poll advances the main looper by 500 ms so that delayed check steps run.
            // Polling stops when re-check shows.
            waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); finished(a) }
            assertEquals(listOf("网络", "开工", "定位", "悬浮窗"), rows(a).keys.toList())
            assertEquals("良好", value(a, "网络"))
            assertEquals("未开启", value(a, "开工"))
            assertEquals("无", value(a, "定位"))
            assertEquals("未开启", value(a, "悬浮窗"))
            // Three faults: work, location and floating window; the network row is good.
            assertEquals("3项异常", a.findViewById<TextView>(R.id.UI_Status).text.toString())
            rows(a)["定位"]!!.findViewById<View>(R.id.UI_GoOpen).performClick()
            // The location row sends the user to this app's details page in system settings.
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).nextStartedActivity.action)
            rows(a)["开工"]!!.findViewById<View>(R.id.UI_GoOpen).performClick()
            // The re-check button may still be visible from the first run, so the wait also needs
            // the work row to read "已开启".
            waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); finished(a) && value(a, "开工") == "已开启" }
            assertEquals(1, rider.work)
            assertEquals("2项异常", a.findViewById<TextView>(R.id.UI_Status).text.toString())
        } finally { rider.work = 0 }
    }

    /**
     * Depth-first search for the first view of cls that satisfies pred, or null if there is none.
     * pred is tested only on views of that class.
     */
    private fun <T : View> find(v: View, cls: Class<T>, pred: (T) -> Boolean = { true }): T? = when {
        cls.isInstance(v) && pred(cls.cast(v)!!) -> cls.cast(v)
        v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it), cls, pred) }.firstOrNull()
        else -> null
    }

    /** Fills the join form for [phone], takes the city picker's first choice (shown as [city]) and gives what the server stored. */
    private fun join(phone: String, city: String): Map<String, String> {
        val a = Robolectric.buildActivity(JoinActivity::class.java).setup().get()
        fun field(id: Int, s: String) = a.findViewById<EditText>(id).setText(s)
        field(R.id.UI_JoinName, "赵加盟"); field(R.id.UI_JoinPhone, phone); field(R.id.UI_JoinEmail, "zhao@mail.example")
        a.findViewById<View>(R.id.UI_GenerateSms).performClick()
        // Waits until the server has recorded a code for this phone and the send button has turned
        // off, which shows the request went through.
        waitUntil { Backend.server.smsCode(phone, "402") != null && !a.findViewById<View>(R.id.UI_GenerateSms).isEnabled }
        a.findViewById<View>(R.id.UI_Submit).performClick()
        // Submitting without a code must be refused with this toast before anything is sent.
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast())
        field(R.id.UI_JoinVerificationcode, Backend.server.smsCode(phone, "402")!!)

        a.findViewById<View>(R.id.UI_ChooseCity).performClick()
        // Each call reads the latest dialog, since the picker can appear only after its data
        // loads. Pressing 确定 without scrolling takes the first choice.
        val ok = { ShadowDialog.getLatestDialog()?.let { find(it.window!!.decorView, Button::class.java) { b -> b.text == "确定" } } }
        waitUntil { ok() != null }
        ok()!!.performClick()
        assertEquals(city, a.findViewById<TextView>(R.id.UI_JoinCity).text.toString())

        a.findViewById<View>(R.id.UI_ChooseMoney).performClick()
        val money = { ShadowDialog.getLatestDialog()?.let { find(it.window!!.decorView, RecyclerView::class.java) } }
        waitUntil { money() != null }
        val list = money()!!.apply { measure(0, 0); layout(0, 0, 1000, 2000) }
        // Child 1 is the second option in the list, expected to read "10-30万".
        list.getChildAt(1).performClick()
        assertEquals("10-30万", a.findViewById<TextView>(R.id.UI_JoinMoney).text.toString())

        a.findViewById<View>(R.id.UI_Submit).performClick()
        waitUntil { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(JoinResultActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
        // single fails on zero or on several joins for one phone, which is why each test uses its
        // own number.
        return Backend.server.state.joins.single { it["mobile"] == phone }
    }

    @Test
    fun recruitmentFormIsStoredOnTheServer() {
        val stored = join("13912340402", "浙江省杭州市西湖区")
        assertEquals("330106", stored["adcode"]); assertEquals("10-30万", stored["input_amount"])
    }

    @Test
    fun aProvinceWithoutCitiesSendsItsOwnCode() {
        val st = Backend.server.state
        // The province is inserted at index 0 so it becomes the picker's first choice. Locking on
        // the state keeps this edit from interleaving with other code that locks it.
        synchronized(st) { st.areas.add(0, stubs.server.Area().apply { value = "810000"; label = "香港"; full_name = "香港" }) }
        try {
            // With no cities beneath it, the province's own value must be sent as the adcode.
            assertEquals("810000", join("13912340403", "香港")["adcode"])
        } finally { synchronized(st) { st.areas.removeAt(0) } }
    }
}
