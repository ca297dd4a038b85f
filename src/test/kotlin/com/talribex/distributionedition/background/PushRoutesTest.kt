/*
 * Checks which screen each push entry point opens. route builds PushHandlerService with a
 * PushChannel extra and an optional Parcelable under data, runs handleIntent, and returns the next
 * activity the application started. tap creates PushActivity with a notification body whose extra
 * field holds the given JSON, and returns what it started. Both read
 * shadowOf(app).nextStartedActivity, which takes that intent off the queue, so successive calls
 * see successive launches.
 */
package com.talribex.distributionedition.background

import android.content.Intent
import android.os.Parcelable
import com.google.gson.JsonParser
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.activity.WelcomeActivity
import com.talribex.distributionedition.activity.main.MainActivity
import com.talribex.distributionedition.activity.main.SendOrderActivity
import com.talribex.distributionedition.activity.order.detail.OrderDetailActivity
import com.talribex.distributionedition.bean.SendOrderBean
import com.talribex.distributionedition.request.gson
import com.talribex.distributionedition.service.PushActivity
import com.talribex.distributionedition.service.PushHandlerService
import com.umeng.message.UmengNotifyClick
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.newOrderPush

@RunWith(RobolectricTestRunner::class)
class PushRoutesTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { Backend.server }
    }

    private val app = RuntimeEnvironment.getApplication()

    private fun route(channel: String, data: Parcelable? = null): Intent {
        // create then handleIntent runs the service's work on the test thread, so the started
        // activity can be read as soon as this returns.
        Robolectric.buildIntentService(PushHandlerService::class.java, Intent().putExtra("PushChannel", channel).putExtra("data", data))
            .create().handleIntent()
        return shadowOf(app).nextStartedActivity
    }

    private fun tap(extra: String): Intent {
        // The argument is spliced in as raw text, so it must itself be JSON: an object or, in the
        // last case, a quoted string.
        val body = """{"extra":$extra}"""
        Robolectric.buildActivity(PushActivity::class.java, Intent().putExtra(UmengNotifyClick.EXTRA_BODY, body)).create()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun serviceOpensTheScreenEachChannelNames() {
        // On the um channel with an Intent as data, the started activity keeps the orderCode extra
        // of the passed intent.
        val order = Intent().setClassName(app, OrderDetailActivity::class.java.name).putExtra("orderCode", "HZ1008")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        assertEquals("HZ1008", route("um", order).getStringExtra("orderCode"))
        // um without data falls back to MainActivity, and fg opens WelcomeActivity.
        assertEquals(MainActivity::class.java.name, route("um").component!!.className)
        assertEquals(WelcomeActivity::class.java.name, route("fg").component!!.className)
        // Reads the data object of the message newOrderPush builds for HZ1001 as a SendOrderBean.
        val bean = gson.fromJson(JsonParser.parseString(newOrderPush(Backend.server.state, "HZ1001")).asJsonObject["data"], SendOrderBean::class.java)
        // The order channel opens SendOrderActivity with the bean under data, carrying the same
        // orderCode.
        val dialog = route("order", bean)
        assertEquals(SendOrderActivity::class.java.name, dialog.component!!.className)
        assertEquals("HZ1001", dialog.getParcelableExtra<SendOrderBean>("data")!!.orderCode)
    }

    @Test
    fun pushTapOpensTheOrderOrHome() {
        // An order_status_modify body opens that order's detail. An android type, and an extra
        // that is only a string, both open MainActivity.
        val order = tap("""{"type":"order_status_modify","action":true,"data":{"order_code":"HZ1008","order_status":4}}""")
        assertEquals(OrderDetailActivity::class.java.name, order.component!!.className)
        assertEquals("HZ1008", order.getStringExtra("orderCode"))
        assertEquals(MainActivity::class.java.name, tap("""{"type":"android","action":true,"data":{}}""").component!!.className)
        assertEquals(MainActivity::class.java.name, tap("\"not a message\"").component!!.className)
    }

    @Test
    fun pushTapWithoutExtraOpensHome() {
        // A body with no extra key also ends at MainActivity.
        Robolectric.buildActivity(PushActivity::class.java, Intent().putExtra(UmengNotifyClick.EXTRA_BODY, "{}")).create()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
