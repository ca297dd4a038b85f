package com.talribex.distributionedition.register

import android.app.Activity
import android.content.Intent
import android.view.View
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.loginAs
import com.talribex.distributionedition.waitUntil
import org.robolectric.Shadows.shadowOf
import stubs.server.Rider
import stubs.server.now

/** A rider made on the server for one test (agent 1, Hangzhou), in the state [setup] gives, and signed in. */
fun newRider(setup: Rider.() -> Unit = {}): Rider {
    val st = Backend.server.state
    val r = synchronized(st) {
        Rider().apply {
            id = st.nextId(); phone = "139%08d".format(id); agent_id = 1; lm_id = "1"; area_code = "330100"; create_time = now()
            setup()
        }.also { st.riders += it }
    }
    loginAs(r.phone)
    return r
}

fun Activity.click(id: Int) = findViewById<View>(id).performClick()

/** The next screen this activity starts, once it has started one. */
fun Activity.nextStarted(): Intent {
    waitUntil { shadowOf(this).peekNextStartedActivity() != null }
    return shadowOf(this).nextStartedActivity
}
