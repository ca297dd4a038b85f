package com.talribex.distributionedition.register

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.login.LoginActivity
import com.talribex.distributionedition.activity.main.MainActivity
import com.talribex.distributionedition.activity.register.CertProcessActivity
import com.talribex.distributionedition.home.prepareHome
import com.talribex.distributionedition.loginAs
import com.talribex.distributionedition.waitUntil
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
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

/** Taps [id] and gives the screen that starts. */
fun Activity.open(id: Int): Intent { click(id); return nextStarted() }

/** The next screen this activity starts, once it has started one. */
fun Activity.nextStarted(): Intent {
    waitUntil { shadowOf(this).peekNextStartedActivity() != null }
    return shadowOf(this).nextStartedActivity
}

/** The progress screen as the seeded rider [phone] (password 123456) reaches it: login, then the home screen's 去完成 gate. */
fun progressAfterLogin(phone: String): CertProcessActivity {
    user.UserHolder.clear()
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    login.findViewById<EditText>(R.id.UI_InputPhone).setText(phone)
    login.findViewById<EditText>(R.id.UI_InputPwd).setText("123456")
    login.findViewById<CheckBox>(R.id.UI_AgreementCheckBox).isChecked = true
    login.click(R.id.UI_Login)
    prepareHome()
    val home = Robolectric.buildActivity(MainActivity::class.java, login.nextStarted()).setup()
    home.get().click(R.id.UI_Switch)
    ShadowDialog.getLatestDialog().findViewById<View>(R.id.UI_DialogRightBtn).performClick()
    val gate = shadowOf(home.get()).nextStartedActivity
    home.pause().stop().destroy()
    return Robolectric.buildActivity(CertProcessActivity::class.java, gate).setup().get().also { a -> waitUntil { a.isContentVisible() } }
}
