/*
 * Runs the launch path end to end. With consent already stored, WelcomeActivity starts
 * SoundService, registers the push device token with the server and moves on to MainActivity. Two
 * messages are then delivered through PushAgent.deliver. With nothing in front, the first becomes
 * a notification and is acknowledged to the server by its msg_id. With SendOrderActivity in front,
 * the second shows a dialog whose confirm button opens the order.
 */
package com.talribex.distributionedition.background

import android.app.NotificationManager
import android.content.Intent
import android.widget.TextView
import com.google.gson.JsonParser
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.main.SendOrderActivity
import com.talribex.distributionedition.bean.SendOrderBean
import com.talribex.distributionedition.request.gson
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import stubs.server.newOrderPush
import android.content.Context
import app.util.currentActivity
import com.talribex.distributionedition.activity.WelcomeActivity
import com.talribex.distributionedition.activity.main.MainActivity
import com.talribex.distributionedition.service.SoundService
import com.amap.api.location.AMapLocationClient
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.loginAs
import com.talribex.distributionedition.waitUntil
import com.umeng.message.PushAgent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushSetupTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { Backend.server }
    }

    @Test
    fun splashRegistersTheDeviceTokenWithTheServerAndDeliveredMessagesShow() {
        val app = RuntimeEnvironment.getApplication()
        // The token is emptied so the wait below passes only once the splash has sent a new one.
        val rider = loginAs("13800000001").apply { device_token = "" }
        currentActivity = null
        // A later launch (consent given before): the splash sets push up and starts the sound service.
        app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE).edit().putBoolean("IS_FIRST_PROTOCOL", true).commit()
        val splash = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        // The service start is read from the splash's own shadow, while the MainActivity launch is
        // read from the application's.
        assertEquals(SoundService::class.java.name, shadowOf(splash).nextStartedService.component!!.className)
        waitUntil { rider.device_token.isNotEmpty() && shadowOf(app).nextStartedActivity?.component?.className == MainActivity::class.java.name }
        // Cleared again so that no screen counts as in front when the first message arrives.
        currentActivity = null
        assertEquals(PushAgent.getInstance(app).registrationId, rider.device_token)
        // The splash setup also leaves AMap's privacy agreement set.
        assertTrue(AMapLocationClient.isPrivacyAgreed)

        val message = """{"extra":{"type":"order_status_modify","action":true,"title":"订单状态变更","content":"订单HZ1004已取货",""" +
            """"msg_id":"U7001","data":{"order_code":"HZ1004","order_status":4}}}"""
        // deliver returns true here, and the server's acknowledgement is then awaited by msg_id
        // U7001.
        assertTrue(PushAgent.deliver(app, message))
        waitUntil { "U7001" in Backend.server.state.acks }
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        assertEquals("订单状态变更", shown.extras.getString("android.title"))

        // With a screen in front the message shows as a dialog there; its button opens the order.
        fixAt(30.2741, 120.1551)
        // SendOrderActivity is opened with a dispatch bean under data, after the single AMap fix
        // stored above.
        val bean = gson.fromJson(JsonParser.parseString(newOrderPush(Backend.server.state, "HZ1001")).asJsonObject["data"], SendOrderBean::class.java)
        val front = Robolectric.buildActivity(SendOrderActivity::class.java, Intent().putExtra("data", bean)).setup().get()
        // Only the msg_id differs from the first message.
        assertTrue(PushAgent.deliver(app, message.replace("U7001", "U7002")))
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        // contentTv shows the message content, and confirmTv launches from the front screen an
        // intent with orderCode HZ1004.
        assertEquals("订单HZ1004已取货", dialog.findViewById<TextView>(R.id.contentTv).text.toString())
        dialog.findViewById<TextView>(R.id.confirmTv).performClick()
        assertEquals("HZ1004", shadowOf(front).nextStartedActivity.getStringExtra("orderCode"))
    }
}
