package com.talribex.distributionedition.pop

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.ResourcesConfigStore
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.main.HomePopFragment
import com.talribex.distributionedition.activity.main.MainActivity
import com.talribex.distributionedition.adapter.OrderListAdapter2
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.loginAs
import com.talribex.distributionedition.entity.ResourcesConfigBean
import com.talribex.distributionedition.home.thisVersion
import com.talribex.distributionedition.service.StatisticsService
import com.talribex.distributionedition.service.WebSocketService
import com.amap.api.location.AMapLocationClient
import android.content.ComponentName
import androidx.lifecycle.Lifecycle
import common.NoticeRecord
import floatwindow.PopupBuilder
import org.greenrobot.eventbus.EventBus
import com.talribex.distributionedition.waitUntil
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.server.Order
import stubs.server.gson
import java.time.Duration

/** Runs the main looper with its clock moving on (delays, countdowns, frames) until [done] holds. */
fun runUntil(timeoutMs: Long = 10_000, done: () -> Boolean) =
    waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); done() }

fun texts(v: View?): List<String> = when {
    v == null || v.visibility != View.VISIBLE -> emptyList()
    v is TextView -> listOf(v.text.toString())
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

/**
 * The home screen as the splash and login open it for the working rider [phone] on the pop order mode (map_switch 1),
 * with a location fix and its permission, the resources config (ride routes on) and the services bound.
 */
fun startHome(phone: String = "13800000003"): ActivityController<MainActivity> {
    // Screens of earlier tests stay subscribed to the shared bus: a fresh bus leaves them out.
    com.talribex.distributionedition.freshEventBus()
    NoticeRecord.markShown("noticeDialog_13")
    loginAs(phone).work = 1
    Backend.server.state.config.map_switch = 1
    ResourcesConfigStore.save(ResourcesConfigBean(host = Backend.server.baseUrl, lbs = 1, line = 1))
    System.setProperty(AMapLocationClient.PROPERTY, "30.2790,120.1600")
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    val stats = Robolectric.buildService(StatisticsService::class.java).create().also { opened += { it.destroy() } }
    listOf(stats.get(), Robolectric.buildService(WebSocketService::class.java).get()).forEach {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, it.javaClass), ComponentName(app, it.javaClass), it.onBind(null))
    }
    return Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("online", true).putExtra("versionBean", thisVersion))
        .setup().also { home -> opened.add(0) { home.closeFrom(home.get().lifecycle.currentState) } }
}

private fun ActivityController<MainActivity>.closeFrom(state: Lifecycle.State) {
    if (state == Lifecycle.State.RESUMED) pause()
    if (state.isAtLeast(Lifecycle.State.STARTED)) stop()
    destroy()
}

/** The float window shown under [tag] by this test's app (windows of earlier tests' apps do not count). */
fun floating(tag: String): View? = PopupBuilder.getView(tag)?.takeIf { it.context.applicationContext === RuntimeEnvironment.getApplication() }

fun MainActivity.popTab() = supportFragmentManager.findFragmentByTag("HomePopFragment") as HomePopFragment?

/** The pop tab's order codes, once its list has loaded. */
fun MainActivity.popCodes(): List<String>? =
    (popTab()?.view?.findViewById<RecyclerView>(R.id.UI_Recycler)?.adapter as? OrderListAdapter2)?.data?.map { it.order_code }

/** The server's grabbable orders for rider 1003 (agent 1): unassigned and not held for another rider. */
fun poolCodes() = with(Backend.server.state) {
    synchronized(this) {
        orders.filter { o -> o.order_state == 2 && o.rider == 0 && o.agent_id == 1 &&
            dispatches.none { it.order_code == o.order_code && it.state == 0 && it.rider != 1003 } }.map { it.order_code }
    }
}

private val added = mutableListOf<Order>()
private val opened = mutableListOf<() -> Unit>()

/** A new pool order (a copy of HZ1002 under [code]); [tidyUp] takes it off the server again. */
fun poolOrder(code: String): Order = synchronized(Backend.server.state) {
    val st = Backend.server.state
    gson.fromJson(gson.toJson(st.order("HZ1002")), Order::class.java).apply {
        order_code = code; order_id = st.nextId(); order_state = 2; rider = 0; receive_time = 0
        st.orders += this; added += this
    }
}

/** Ends the screens and services [startHome] opened (so they leave the bus) and takes [poolOrder]'s orders off the server. */
fun tidyUp() {
    opened.forEach { runCatching(it) }
    opened.clear()
    synchronized(Backend.server.state) { Backend.server.state.orders.removeAll(added); added.clear() }
}

/** Intents of the activities this screen started since the last call. */
fun android.app.Activity.started(): List<Intent> = generateSequence { shadowOf(this).nextStartedActivity }.toList()

/** Waits until this screen starts [cls], skipping other starts, and gives that intent. */
fun android.app.Activity.awaitStart(cls: Class<*>): Intent {
    var found: Intent? = null
    runUntil { found = started().lastOrNull { it.component?.className == cls.name }; found != null }
    return found!!
}

/** All views of type [T] in this view's tree, this one first. */
fun <T : View> View.descendants(cls: Class<T>): List<T> = listOfNotNull(cls.takeIf { it.isInstance(this) }?.cast(this)) +
    ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).descendants(cls) } } ?: emptyList())
inline fun <reified T : View> View.descendants() = descendants(T::class.java)
inline fun <reified T : View> View.descendant() = descendants(T::class.java).firstOrNull()
