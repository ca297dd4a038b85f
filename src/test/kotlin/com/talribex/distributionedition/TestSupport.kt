package com.talribex.distributionedition

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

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
