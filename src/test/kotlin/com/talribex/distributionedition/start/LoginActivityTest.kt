/*
 * Tests LoginActivity under Robolectric against the stub backend, with a new activity built for
 * each test after the stored user is cleared. fill sets phone, password and the agreement box
 * together, and each test works through the real widgets. The tests check when the login button
 * enables, and what a good login stores: key and phone in UserHolder, plus the key as a Fuel
 * default header. They also check where a good login goes, that a rejected password leaves only a
 * toast and no user, and which screens the register, recovery and agreement links open. Replies to
 * login are awaited by polling with waitUntil for a started activity or toast.
 */
package com.talribex.distributionedition.start

import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.github.kittinunf.fuel.core.FuelManager
import com.quadera.lib.activity.WebViewActivity
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.login.LoginActivity
import com.talribex.distributionedition.activity.main.MainActivity
import com.talribex.distributionedition.activity.register.CityActivity
import com.talribex.distributionedition.activity.user.setting.UpdatePWDActivity
import com.talribex.distributionedition.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import user.UserHolder

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { Backend.server }
    }

    /**
     * Init blocks and property initializers run in source order, and JUnit makes a new instance
     * per test, so every test starts logged out before the activity below is built.
     */
    init { UserHolder.clear() }
    private val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    /**
     * The caller names the expected view type; a wrong type fails at the cast when the view is
     * used.
     */
    private fun <T : android.view.View> view(id: Int) = activity.findViewById<T>(id)

    private fun fill(phone: String, pwd: String, agree: Boolean) {
        view<EditText>(R.id.UI_InputPhone).setText(phone)
        view<EditText>(R.id.UI_InputPwd).setText(pwd)
        view<CheckBox>(R.id.UI_AgreementCheckBox).isChecked = agree
    }

    @Test
    fun loginButtonNeedsElevenDigitsPasswordAndAgreement() {
        val login = view<Button>(R.id.UI_Login)
        // Cases in order: agreement unchecked; ten digits; empty password; then all valid. The
        // spaced "138 0000 0001" enables the button, so spaces are not counted among the eleven
        // digits.
        fill("138 0000 0001", "123456", false)
        assertFalse(login.isEnabled)
        fill("138 0000 000", "123456", true)
        assertFalse(login.isEnabled)
        fill("13800000001", "", true)
        assertFalse(login.isEnabled)
        fill("138 0000 0001", "123456", true)
        assertTrue(login.isEnabled)
    }

    @Test
    fun goodCredentialsSaveTheUserAndOpenHome() {
        fill("13800000001", "123456", true)
        view<Button>(R.id.UI_Login).performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val home = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, home.flags)
        assertTrue(home.hasExtra("online"))
        // The expected key comes from the stub server's own rider record, tying the stored user
        // and the Fuel "key" header to what the server issued.
        val key = Backend.server.state.riders.first { it.phone == "13800000001" }.key
        assertEquals(key, UserHolder.getUser().key)
        assertEquals("13800000001", UserHolder.getUser().userPhone)
        assertEquals(key, FuelManager.instance.baseHeaders!!["key"])
    }

    @Test
    fun wrongPasswordShowsTheServerMessageAndStays() {
        fill("13800000001", "654321", true)
        view<Button>(R.id.UI_Login).performClick()
        waitUntil { ShadowToast.getLatestToast() != null }
        // Only non-blankness is checked, so the server's wording can change without breaking this
        // test.
        assertTrue(ShadowToast.getTextOfLatestToast().isNotBlank())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(UserHolder.getUser().key.isNullOrBlank())
    }

    @Test
    fun linksOpenRegistrationPasswordRecoveryAndAgreement() {
        view<TextView>(R.id.UI_Register).performClick()
        // nextStartedActivity removes the intent it returns, so each following check sees only the
        // intent from its own click.
        assertEquals(CityActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        view<TextView>(R.id.UI_ForgotPwd).performClick()
        shadowOf(activity).nextStartedActivity.let {
            assertEquals(UpdatePWDActivity::class.java.name, it.component!!.className)
            // The recovery link opens the password screen with the title extra "找回密码".
            assertEquals("找回密码", it.getStringExtra("title"))
        }
        view<TextView>(R.id.UI_Agreement).performClick()
        assertEquals(WebViewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
