/*
 * Drives WebSocketService against the stub server with no activity on screen. reports filters the
 * raw messages the server received by cmd_type. Counts taken before create let each wait look only
 * for new reports. Events collects bus events, and a SavedStateStore callback under the
 * SoundService key records which sound was requested. close destroys the service, unregisters both
 * listeners and marks unanswered dispatches state 2 for later tests.
 */
package com.talribex.distributionedition.background

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import app.util.BundleCallback
import app.util.SavedStateStore
import app.util.currentActivity
import com.google.gson.JsonParser
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.main.MainActivity
import com.talribex.distributionedition.bean.SendOrderBean
import com.talribex.distributionedition.loginAs
import com.talribex.distributionedition.service.PushHandlerService
import com.talribex.distributionedition.service.SoundService
import com.talribex.distributionedition.service.WebSocketService
import com.talribex.distributionedition.waitUntil
import data.DataCleaner
import event.EventType
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class SocketTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { Backend.server }
    }

    private val server = Backend.server
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(WebSocketService::class.java)
    private val events = Events()
    init { currentActivity = null } // nothing on screen: the app is in the background

    private fun reports(cmd: Int) = server.socketReceived.filter { it.contains("\"cmd_type\":$cmd") }

    @After fun close() {
        service.destroy()
        EventBus.getDefault().unregister(events)
        SavedStateStore.unregister(SoundService::class.java)
        synchronized(server.state) { server.state.dispatches.filter { it.state == 0 }.forEach { it.state = 2 } }
    }

    @Test
    fun reportsLocationAndForegroundAndReconnectsAfterAClose() {
        // foreground starts at -1, so the waits for 0 and then 1 pass only after the service
        // reports them.
        val rider = loginAs("13800000003").apply { foreground = -1 }
        fixAt(30.2741, 120.1551)
        // Counted before create so that only reports sent over this connection satisfy the wait.
        val opened = reports(101).size
        service.create()
        waitUntil { reports(101).size > opened }
        // The uid is 100030_ followed by the rider id, and the reported latitude lands on the
        // rider record.
        assertTrue(reports(101).last().contains("\"uid\":\"100030_${rider.id}\""))
        assertEquals(30.2741, rider.lat, 1e-9)

        // 100 asks for the location, 103 for the app state (nothing on screen here); the service tells it too.
        server.push("""{"type":"cmd","data":{"cmd_type":100}}""")
        server.push("""{"type":"cmd","data":{"cmd_type":103}}""")
        // Both commands get answers: another 101 report, and foreground 0 because nothing is on
        // screen.
        waitUntil { reports(101).size > opened + 1 && rider.foreground == 0 }
        // sendAppStatus(true) then reaches the server as foreground 1.
        service.get().sendAppStatus(true)
        waitUntil { rider.foreground == 1 }

        // Closed by the server: 5 s later a new connection reports the location again.
        val before = reports(101).size
        server.dropSockets()
        // The 15 s limit leaves room for the 5 s reconnect delay.
        waitUntil(15_000) { reports(101).size > before }
    }

    @Test
    fun routesNewOrdersDispatchesAndNoticesAndAcknowledgesThem() {
        loginAs("13800000003")
        // lbs 0 stores the platform-provider config that the stale-fix rule below applies to.
        fixAt(30.2741, 120.1551, lbs = 0)
        // Platform location with no fix for over 45 s: each message asks the home screen for one.
        app.getSharedPreferences(app.packageName, 0).edit().putLong("GPS_CYCLE_TIME", 0).commit()
        val sounds = CopyOnWriteArrayList<String?>()
        // The callback receives a Bundle whose sound key names the file requested, here
        // sound_order_new.
        SavedStateStore.register(SoundService::class.java, object : BundleCallback {
            override fun restore(bundle: Bundle) { sounds += bundle.getString("sound") }
        })
        EventBus.getDefault().register(events)
        val opened = reports(101).size
        service.create()
        // The open report has reached the server, so the server holds this connection for its pushes.
        waitUntil { reports(101).size > opened }

        // A new order gives START_NEW_ORDERS with the order code as data, the new-order sound, and
        // GPS_RESTART from the stale-fix rule.
        server.pushNewOrder("HZ1001")
        waitUntil { events.of(EventType.START_NEW_ORDERS).isNotEmpty() && "sound_order_new" in sounds }
        assertEquals("HZ1001", events.of(EventType.START_NEW_ORDERS)[0].data)
        assertTrue(events.of(EventType.GPS_RESTART).isNotEmpty())

        // A dispatch starts PushHandlerService on the order channel with the SendOrderBean, the
        // route PushRoutesTest checks. It is acknowledged by msg_id and also posts
        // REFRESH_POP_ORDER.
        val dispatch = JsonParser.parseString(server.dispatch("HZ1002", "13800000003")).asJsonObject
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        val started = shadowOf(app).nextStartedService
        assertEquals(PushHandlerService::class.java.name, started.component!!.className)
        assertEquals("order", started.getStringExtra("PushChannel"))
        assertEquals("HZ1002", started.getParcelableExtra<SendOrderBean>("data")!!.orderCode)
        waitUntil { dispatch["msg_id"].asString in server.state.acks && events.of(EventType.REFRESH_POP_ORDER).isNotEmpty() }

        // A notice with the app in the background: a notification on the push channel whose tap opens the order.
        server.push("""{"type":"order_status_modify","action":true,"title":"订单状态变更","content":"订单HZ1008已送达",""" +
            """"msg_id":"N9001","data":{"order_code":"HZ1008","order_status":4}}""")
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitUntil { "N9001" in server.state.acks && manager.allNotifications.isNotEmpty() }
        val notice = manager.allNotifications.last()
        // The notice goes on the push_service channel, and that channel must exist in the
        // NotificationManager.
        assertEquals(app.getString(R.string.push_service), notice.channelId)
        assertTrue(app.getSystemService(NotificationManager::class.java).getNotificationChannel(notice.channelId) != null)
        val tap = shadowOf(notice.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        // The tap opens MainActivity with the order's Intent nested under data.
        assertEquals("HZ1008", tap.getParcelableExtra<Intent>("data")!!.getStringExtra("orderCode"))
        // The notice is also stored: the first saved socket bean carries its msg_id.
        assertEquals("N9001", DataCleaner.getSocketBeans().first().msgId)
        // A later notice leaves the earlier notification's tap on its own order.
        server.push("""{"type":"order_status_modify","action":true,"title":"订单状态变更","content":"订单HZ1009已送达",""" +
            """"msg_id":"N9002","data":{"order_code":"HZ1009","order_status":4}}""")
        waitUntil { manager.allNotifications.size > 1 }
        // The first notice's PendingIntent is read again after the second notice is shown.
        assertEquals("HZ1008", shadowOf(notice.contentIntent).savedIntent.getParcelableExtra<Intent>("data")!!.getStringExtra("orderCode"))
    }
}
