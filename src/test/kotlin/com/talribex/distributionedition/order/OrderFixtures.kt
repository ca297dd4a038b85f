package com.talribex.distributionedition.order

import android.content.Intent
import app.config.ResourcesConfigStore
import app.util.SavedStateStore
import app.location.LocationTracker
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.entity.ResourcesConfigBean
import com.talribex.distributionedition.waitUntil
import org.robolectric.RuntimeEnvironment
import com.talribex.distributionedition.loginAs
import stubs.server.Order
import stubs.server.Rider
import stubs.server.gson

/**
 * A fresh working rider (a copy of 13800000001), signed in: tests don't share riders' orders. Screens of
 * earlier tests leave their callbacks in the saved-state registry: they are dropped first.
 */
fun newRider(): Rider {
    // Each copy has a pool of its own (agent = its id), so the orders a test adds stay out of other tests' pools.
    SavedStateStore.clearAll()
    val rider = synchronized(Backend.server.state) {
        val st = Backend.server.state
        gson.fromJson(gson.toJson(st.riders.first { it.id == 1001 }), Rider::class.java).apply {
            id = st.nextId(); phone = "139%08d".format(id); key = null; work = 1; agent_id = id
            agent = id
            st.riders += this
        }
    }
    loginAs(rider.phone)
    return rider
}

/** A fresh copy of seeded order [from] on the server, in [state], held by [rider] (0: in the pool). */
private var agent = 0

fun newOrder(from: String, state: Int, rider: Int, change: Order.() -> Unit = {}): Order = synchronized(Backend.server.state) {
    val st = Backend.server.state
    gson.fromJson(gson.toJson(st.order(from)), Order::class.java).apply {
        order_id = st.nextId(); order_code = "T$order_id"; order_state = state; this.rider = rider; agent_id = agent; change()
        st.orders += this
    }
}

fun orderIntent(cls: Class<*>, code: String): Intent = Intent(RuntimeEnvironment.getApplication(), cls).putExtra("orderCode", code)

/** The stored config (as the splash leaves it) and a location fix from the AMap stand-in. */
fun locateRider(lat: Double = 30.2741, lng: Double = 120.1551) {
    ResourcesConfigStore.save(ResourcesConfigBean(host = Backend.server.baseUrl, lbs = 1, line = 1))
    System.setProperty("amap.location", "$lat,$lng")
    val tracker = LocationTracker(RuntimeEnvironment.getApplication())
    tracker.startOnce()
    waitUntil { LocationTracker.hasLocation() }
    tracker.destroy()
}
