package com.talribex.distributionedition

import android.os.Looper
import com.github.kittinunf.fuel.core.FuelManager
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import user.UserHolder

/** One stand-in backend per test JVM; the app reaches it through the `app.api.base` setting. */
object Backend {
    val server: StubServer by lazy {
        StubServer().start().also {
            System.setProperty("app.api.base", it.baseUrl)
            System.setProperty("app.socket.url", it.socketUrl)
        }
    }
}

/** Runs the main looper until [done] holds: requests finish on IO threads and resume on Main. */
fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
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
