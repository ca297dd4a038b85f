package com.talribex.distributionedition

import android.os.Looper
import com.github.kittinunf.fuel.core.FuelManager
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import user.UserHolder

/**
 * One stand-in backend per Robolectric sandbox (a test class in another graphics mode gets its own
 * sandbox, so its own copy of this object); the app reaches it through the `app.api.base` setting,
 * pointed at this sandbox's server each time it is asked for (each class's @BeforeClass).
 */
object Backend {
    private val started: StubServer by lazy { StubServer().start() }
    val server: StubServer get() = started.also {
        System.setProperty("app.api.base", it.baseUrl)
        System.setProperty("app.socket.url", it.socketUrl)
        System.setProperty("app.static.base", it.baseUrl)
    }
}

/**
 * Runs the main looper until [done] holds: requests finish on IO threads and resume on Main. The
 * looper's clock moves on as it runs, so delays posted to Main come due.
 */
fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

/** Signs the seeded rider with [phone] in, as a login leaves it: the server's key, the saved user, the Fuel headers. */
fun loginAs(phone: String): stubs.server.Rider {
    val rider = Backend.server.state.riders.first { it.phone == phone }
    val key = rider.key ?: "test-key-${rider.id}".also { rider.key = it }
    UserHolder.saveUser(rider.id, rider.name, rider.phone, key, rider.lm_id, rider.enable)
    FuelManager.instance.baseHeaders = mapOf("key" to key, "uuid" to rider.lm_id)
    return rider
}

/** A new default EventBus: screens and services that earlier tests left open stay subscribed to the old one. */
fun freshEventBus() = org.greenrobot.eventbus.EventBus::class.java.getDeclaredField("defaultInstance")
    .apply { isAccessible = true }.set(null, null)
