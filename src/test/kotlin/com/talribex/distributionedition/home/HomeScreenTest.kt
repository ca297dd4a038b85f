/*
 * Drives the home screen (MainActivity) under Robolectric against the shared Backend.server. Each
 * test opens the screen through openHome with a rider's phone, a work state and an order mode. It
 * then clicks views, dialogs and tabs, and checks three things: the visible UI, the intents the
 * screen starts, and the rider and order records on the server. Pages are found by fragment tag
 * through page(). waitUntil runs the looper until asynchronous requests land, and settle leaves
 * time for checks that something did not happen. The @After reset destroys every opened screen and
 * restores the server fields these tests change, so the tests do not depend on their order.
 */
package com.talribex.distributionedition.home

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import app.location.LocationTracker
import com.amap.api.location.AMapLocationClient
import com.example.myview.imgview.NumImageView
import com.flyco.tablayout.CommonTabLayout
import com.quadera.lib.activity.WebViewActivity
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.message.MessageCenterActivity
import com.talribex.distributionedition.activity.message.NoticeDetailActivity
import com.talribex.distributionedition.activity.order.manager.OrderManagerActivity
import com.talribex.distributionedition.activity.register.CertProcessActivity
import com.talribex.distributionedition.activity.user.UserInfoActivity
import com.talribex.distributionedition.bean.OrderCountBean
import com.talribex.distributionedition.bean.VersionBean
import com.talribex.distributionedition.entity.Statistics
import com.talribex.distributionedition.waitUntil
import common.AdStore
import event.BusEvent
import event.EventType
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    companion object {
        /**
         * Reads Backend.server once per class so it is initialised before any test opens a screen;
         * the value itself is discarded.
         */
        @BeforeClass @JvmStatic fun backend() { Backend.server }
    }

    private val server = Backend.server
    /**
     * Looks up the server's own rider record, so assertions on work prove that a request reached
     * the server and not just the UI. first throws NoSuchElementException if no rider has that
     * phone.
     */
    private fun rider(phone: String) = server.state.riders.first { it.phone == phone }
    private fun text(home: android.app.Activity, id: Int) = home.findViewById<TextView>(id).text.toString()
    /**
     * Reads from the most recently created dialog, so it must run after the click that opens the
     * dialog and before any other dialog appears.
     */
    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id).text.toString()

    /**
     * Runs after every test, including failing ones. Without it, screens from earlier tests would
     * keep receiving app events, and the changed work flags and order mode would leak into later
     * tests.
     */
    @After fun reset() = resetHome()

    /**
     * Checks the offline rider first: the offline page shows with the tab bar gone. Then an online
     * rider with map_switch 3 gets a visible tab bar whose first title is the list tab.
     */
    @Test
    fun landsOnTheOfflinePageOrAtWorkOnTheListAndMapTabs() {
        val off = openHome("13800000001", online = false)
        waitUntil { off.page("HomeOfflineFragment") != null }
        assertEquals(View.GONE, off.findViewById<View>(R.id.UI_Tab).visibility)
        assertEquals("未开工", text(off, R.id.UI_Switch))

        val on = openHome("13800000003", online = true, mode = 3)
        waitUntil { on.page("HomeListFragment") != null }
        val tabs = on.findViewById<CommonTabLayout>(R.id.UI_Tab)
        assertEquals(View.VISIBLE, tabs.visibility)
        assertEquals("列表", tabs.getTitleView(0).text.toString())
        assertEquals("已开工", text(on, R.id.UI_Switch))
        (tabs.getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        // The second child of the tab strip is the map tab. page() treats hidden fragments as
        // absent, so assertNull on the list page holds whether the list fragment was removed or
        // only hidden.
        waitUntil { on.page("HomeMapFragment") != null }
        assertNull(on.page("HomeListFragment"))
    }

    /**
     * Goes to work from the offline page, then stops work through the switch dialog, checking the
     * server's work flag and the switch label after each step.
     */
    @Test
    fun goesToWorkFromTheOfflinePageAndOffThroughTheSwitchDialog() {
        val home = openHome("13800000001", online = false)
        waitUntil { home.page("HomeOfflineFragment") != null }
        // Overrides the Hangzhou point that openHome set, so the later wait for latitude 30.28 can
        // only succeed from a location read after work started.
        System.setProperty(AMapLocationClient.PROPERTY, "30.2800,120.1600")
        home.page("HomeOfflineFragment")!!.requireView().findViewById<View>(R.id.UI_Work).performClick()
        waitUntil { home.page("HomeListFragment") != null }
        assertEquals(1, rider("13800000001").work)
        assertEquals("已开工", text(home, R.id.UI_Switch))
        // While working, the window must carry FLAG_KEEP_SCREEN_ON; the bitwise and is non-zero
        // only if that flag is set.
        assertTrue(home.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        waitUntil { LocationTracker.getLastLocation()?.latitude == 30.28 }

        // Clicking the switch while at work opens a dialog whose button carries the stop-work
        // label. Confirming it sets the server's work flag back to 0 and returns to the offline
        // page.
        home.findViewById<View>(R.id.UI_Switch).performClick()
        assertEquals("收工", dialogText(R.id.UI_SwitchWork))
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.UI_SwitchWork).performClick()
        waitUntil { home.page("HomeOfflineFragment") != null }
        assertEquals(0, rider("13800000001").work)
        assertEquals("未开工", text(home, R.id.UI_Switch))
    }

    /**
     * The work button does not start work for this rider. Instead a dialog starts
     * CertProcessActivity, and the server's work flag stays 0.
     */
    @Test
    fun anUncertifiedRiderIsLedToCertificationInsteadOfWork() {
        val home = openHome("13800000002", online = false)
        waitUntil { home.page("HomeOfflineFragment") != null }
        home.page("HomeOfflineFragment")!!.requireView().findViewById<View>(R.id.UI_Work).performClick()
        assertTrue(dialogText(R.id.UI_DialogContent).startsWith("您未完成实名认证"))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.UI_DialogRightBtn).performClick()
        assertEquals(CertProcessActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // Gives any late request half a second to land before asserting that the work flag did not
        // change.
        settle()
        assertEquals(0, rider("13800000002").work)
        assertTrue(home.page("HomeOfflineFragment") != null)
    }

    /**
     * Collects the payloads of RECEIVED_ORDER_NUM bus events and ignores every other type. The
     * payload is cast to OrderCountBean, so a different data type would throw inside the
     * subscriber.
     */
    class CountEvents {
        val got = mutableListOf<OrderCountBean>()
        @Subscribe fun on(e: BusEvent) { if (e.type == EventType.RECEIVED_ORDER_NUM) got += e.data as OrderCountBean }
    }

    @Test
    fun atWorkTheBadgeAndWebShortcutsShowTheServerCounts() {
        // Called before the collector is registered on EventBus.getDefault(), which the screen
        // posts to.
        com.talribex.distributionedition.freshEventBus()
        val events = CountEvents().also { EventBus.getDefault().register(it) }
        // The finally block unregisters the collector even when an assertion fails, so it cannot
        // gather events during later tests.
        try {
            val home = openHome("13800000001", online = true)
            waitUntil { events.got.isNotEmpty() }
            // The first count event carries receivedNum 2, which the UI_Task badge shows. The map
            // counter shows 3, a separate figure from the server.
            assertEquals(2, events.got[0].receivedNum)
            assertEquals("2", home.findViewById<NumImageView>(R.id.UI_Task).getNum())
            assertEquals("3", text(home, R.id.UI_map_TV))
            home.findViewById<View>(R.id.UI_URL).performClick()
            shadowOf(home).nextStartedActivity.let {
                assertEquals(WebViewActivity::class.java.name, it.component!!.className)
                assertEquals(server.baseUrl + "/helper/manual/index.html", it.getStringExtra("url"))
                // getBooleanExtra defaults to true here, so this passes only if the screen
                // explicitly put canBackStack as false.
                assertFalse(it.getBooleanExtra("canBackStack", true))
            }
            home.findViewById<View>(R.id.UI_Web).performClick()
            assertEquals(server.baseUrl + "/helper/notice.html", shadowOf(home).nextStartedActivity.getStringExtra("url"))
        } finally {
            EventBus.getDefault().unregister(events)
        }
    }

    /**
     * With seenNotice false, notice 13 is not marked as shown, so its pop-up appears. Its jump
     * button opens detail id 13, and the top banner opens id 11. A second screen then reuses the
     * same latest dialog, which shows the pop-up was not shown again.
     */
    @Test
    fun bannersShowTheNoticesAndThePopUpNoticeOnlyOnce() {
        val home = openHome("13800000001", online = false, seenNotice = false)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("平台规则更新", dialogText(R.id.UI_Notice_Title))
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.UI_BannerTop_Layout).visibility)
        assertEquals("端午配送奖励活动", text(home, R.id.UI_BannerTop))
        assertTrue(text(home, R.id.UI_BannerBottom).contains("今日有雷阵雨，骑行注意安全"))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.UI_Notice_JumpDetail).performClick()
        shadowOf(home).nextStartedActivity.let {
            assertEquals(NoticeDetailActivity::class.java.name, it.component!!.className)
            assertEquals("13", it.getStringExtra("id"))
        }
        home.findViewById<View>(R.id.UI_BannerTop_Layout).performClick()
        assertEquals("11", shadowOf(home).nextStartedActivity.getStringExtra("id"))

        // Keeps the current latest dialog, so the comparison after reopening shows that no new
        // dialog was created.
        val shown = ShadowDialog.getLatestDialog()
        val again = openHome("13800000001", online = false, seenNotice = false)
        // The bottom banner appearing shows that notices loaded on the new screen. settle then
        // leaves time for any pop-up to appear before the identity check.
        waitUntil { again.findViewById<View>(R.id.UI_BannerBottom_Layout).visibility == View.VISIBLE }
        settle()
        assertEquals(shown, ShadowDialog.getLatestDialog())
        assertEquals(View.GONE, again.findViewById<View>(R.id.UI_BannerTop_Layout).visibility)
    }

    @Test
    fun theHomeAdShowsTheStoredAdAndOpensItsLink() {
        // Stores an ad image URL and link before the screen opens. Tapping the image starts
        // ACTION_VIEW on the link and closes the ad dialog.
        AdStore.setAdInfo(server.baseUrl + "/img/ad_home.png", server.baseUrl + "/helper/manual/index.html", true)
        val home = openHome("13800000001", online = false)
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.UI_Ad_image) != null }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.UI_Ad_image).performClick()
        shadowOf(home).nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals(Uri.parse(server.baseUrl + "/helper/manual/index.html"), it.data)
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun aNewerVersionPassedInOrFetchedShowsTheUpdateDialog() {
        // Version 305 is newer than thisVersion (304), so the passed-in bean alone triggers the
        // update dialog.
        openHome("13800000003", online = true, version = VersionBean(305, "1. 抢单更快", "", false, "5.4.20"))
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("发现新版本", dialogText(R.id.UI_DialogTitle))
        // Dismissing the dialog makes the next wait succeed only when a new dialog shows. With
        // version null, the screen fetches the version itself, and the tip then reads V5.4.20.
        ShadowDialog.getLatestDialog().dismiss()

        openHome("13800000003", online = true, version = null)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("版本号V5.4.20", dialogText(R.id.UI_DialogTips))
    }

    @Test
    fun headerButtonsAndBackNavigate() {
        // nextStartedActivity consumes the intent it returns, so each loop iteration sees only the
        // screen its own click started.
        val home = openHome("13800000001", online = false)
        waitUntil { home.page("HomeOfflineFragment") != null }
        mapOf(R.id.UI_Person to UserInfoActivity::class.java, R.id.UI_Task to OrderManagerActivity::class.java,
            R.id.UI_Notify to MessageCenterActivity::class.java).forEach { (id, screen) ->
            home.findViewById<View>(id).performClick()
            assertEquals(screen.name, shadowOf(home).nextStartedActivity.component!!.className)
        }
        // When offline, back asks for confirmation, and the right button finishes the screen. When
        // working, back opens OrderManagerActivity instead and the screen stays open.
        home.onBackPressed()
        assertEquals("退出后将无法接收新订单语音推送，确认要退出吗?", dialogText(R.id.UI_DialogContent))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.UI_DialogRightBtn).performClick()
        assertTrue(home.isFinishing)

        val working = openHome("13800000003", online = true)
        waitUntil { working.page("HomeListFragment") != null }
        working.onBackPressed()
        assertEquals(OrderManagerActivity::class.java.name, shadowOf(working).nextStartedActivity.component!!.className)
        assertFalse(working.isFinishing)
    }

    @Test
    fun onlineTimeIsPostedAtMostEvery40Seconds() {
        val home = openHome("13800000001", online = true)
        // The activity itself appears among the bound connections. This works only because
        // prepareHome registered binders for both services.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).boundServiceConnections.contains(home))
        // Seconds, because the server keys online time by uu_id, 1 and this start value.
        val start = System.currentTimeMillis() / 1000
        // duration is in milliseconds and the server stores seconds, so 120_000 becomes 120.
        fun stats(ms: Long, text: String) = Statistics().apply { uu_id = "u-home"; startTime = start; duration = ms; data = text }
        EventBus.getDefault().post(BusEvent(EventType.POST_ON_LINES, stats(120_000, "a")))
        waitUntil { rider("13800000001").online["u-home/1/$start"] == 120L }
        settle()
        // Sent about half a second after the first post landed, well inside 40 seconds, so it must
        // be dropped. If it were sent, 300_000 would store 300, and the value checked below would
        // not stay 120.
        EventBus.getDefault().post(BusEvent(EventType.POST_ON_LINES, stats(300_000, "b")))
        settle()
        assertEquals(120L, rider("13800000001").online["u-home/1/$start"])
    }
}
