/*
 * Tests the settings area for stub riders against the stub backend. settings opens the user
 * centre, waits for the name to load and taps the action bar's end button. It then builds
 * SettingActivity from the started intent, and also returns the centre's controller so a test can
 * stop and restart it. The tests cover the links and update check, logout, account cancellation
 * and its undo, the push switch and its effect on registration, the emergency contact edit, and
 * password recovery followed by login. Tests that change a stub rider restore that field in
 * finally, because the server state outlives each test.
 */
package com.talribex.distributionedition.user

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Switch
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.login.LoginActivity
import com.talribex.distributionedition.activity.main.MainActivity
import com.talribex.distributionedition.activity.user.UserInfoActivity
import com.talribex.distributionedition.activity.user.setting.ContactActivity
import com.talribex.distributionedition.activity.user.setting.PrivacyActivity
import com.talribex.distributionedition.activity.user.setting.SettingActivity
import com.talribex.distributionedition.activity.user.setting.UpdateContactActivity
import com.talribex.distributionedition.activity.user.setting.UpdatePWDActivity
import com.talribex.distributionedition.loginAs
import com.talribex.distributionedition.waitUntil
import app.order.PushConfigurator
import com.umeng.message.PushAgent
import common.AdStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import user.UserHolder

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { Backend.server }
    }

    /**
     * A missing view or text gives "", so waitUntil conditions can poll before the screen has
     * loaded.
     */
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id)?.text?.toString().orEmpty()

    /** The user centre as the app shows it, and the settings screen it opens. */
    private fun settings(): Pair<ActivityController<UserInfoActivity>, SettingActivity> {
        val controller = Robolectric.buildActivity(UserInfoActivity::class.java).setup()
        val centre = controller.get()
        waitUntil { text(centre, R.id.UI_UserName).isNotEmpty() }
        centre.findViewById<View>(R.id.UI_ActionBar_End).performClick()
        // Robolectric does not launch started activities itself, so the started intent is replayed
        // into a new SettingActivity.
        return controller to Robolectric.buildActivity(SettingActivity::class.java, shadowOf(centre).nextStartedActivity).setup().get()
    }

    /**
     * Every confirmation in these flows is a dialog whose right button accepts.
     */
    private fun confirmDialog() {
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.UI_DialogRightBtn).performClick()
    }

    @Test
    fun settingsShowVersionOpenTheirPagesAndOfferTheUpdate() {
        loginAs("13800000001")
        val s = settings().second
        assertTrue(text(s, R.id.UI_Version).startsWith("v5.4.19(304)"))
        waitUntil { AdStore.getAd()?.homeAdIsShow == true }
        mapOf(R.id.UI_LastContact to ContactActivity::class.java, R.id.UI_Privacy to PrivacyActivity::class.java).forEach { (id, cls) ->
            s.findViewById<View>(id).performClick()
            assertEquals(cls.name, shadowOf(s).nextStartedActivity.component!!.className)
        }
        s.findViewById<View>(R.id.UI_Agreement).performClick()
        // Only the path is checked, since the host comes from server config.
        assertTrue(shadowOf(s).nextStartedActivity.getStringExtra("url")!!.endsWith("/helper/agreement.html"))
        s.findViewById<View>(R.id.UI_UpdatePwd).performClick()
        val change = Robolectric.buildActivity(UpdatePWDActivity::class.java, shadowOf(s).nextStartedActivity).setup().get()
        val phone = change.findViewById<TextInputEditText>(R.id.UI_InputPhone)
        assertEquals("修改密码", text(change, R.id.UI_Title))
        // Only digits are compared, so spacing added by the field does not matter; in change mode
        // the phone is locked.
        assertEquals("13800000001", phone.text.toString().filter { it.isDigit() })
        assertFalse(phone.isEnabled)
        s.findViewById<View>(R.id.UI_CheckUpdate).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.UI_DialogTips) != null }
        // The update dialog names the server's newer version.
        assertEquals("版本号V5.4.20", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.UI_DialogTips).text.toString())
    }

    @Test
    fun logoutClearsTheUserAndOpensLogin() {
        val rider = loginAs("13800000001")
        val s = settings().second
        s.findViewById<View>(R.id.UI_Logout).performClick()
        confirmDialog()
        waitUntil { shadowOf(s).peekNextStartedActivity() != null }
        shadowOf(s).nextStartedActivity.let {
            assertEquals(LoginActivity::class.java.name, it.component!!.className)
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, it.flags)
        }
        // Logout must clear the local user and also the key on the server's rider record.
        assertTrue(UserHolder.getUser().key.isNullOrBlank())
        assertNull(rider.key)
    }

    @Test
    fun cancellationShowsOnTheUserCentreAndCanBeRestored() {
        val rider = loginAs("13800000002")
        try {
            val (centre, first) = settings()
            var s = first
            // Stopping the centre before cancelling makes the restart below run its resume path,
            // which refreshes the name.
            centre.pause().stop()
            s.findViewById<View>(R.id.UI_User_Cancel).performClick()
            confirmDialog()
            waitUntil { s.isFinishing }
            // The server marks a pending cancellation as 3; undoing it returns 0, as checked
            // below.
            assertEquals(3, rider.ischeck)
            centre.restart().start().resume() // back on the user centre: it refreshes
            waitUntil { text(centre.get(), R.id.UI_UserName) == "李新人【注销中】" }
            // A new settings screen is needed because the first one finished after the
            // cancellation.
            s = settings().second
            assertEquals("注销中（点击可取消）", text(s, R.id.UI_Cancel))
            s.findViewById<View>(R.id.UI_User_Cancel).performClick()
            confirmDialog()
            waitUntil { s.isFinishing }
            assertEquals(0, rider.ischeck)
        } finally { rider.ischeck = 0 }
    }

    @Test
    fun pushSwitchSavesThePrefAndPushRegistersOnlyWhenOn() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences(app.packageName, 0)
        val a = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()
        val sw = a.findViewById<Switch>(R.id.UI_Notification_sw)
        // The switch starts on when IS_PUSH has not been set.
        assertTrue(sw.isChecked)
        sw.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(prefs.getBoolean("IS_PUSH", true))
        assertFalse(PushAgent.getInstance(app).isPushEnabled)
        // With the pref off, initPush must leave no registration id; after switching back on, one
        // appears.
        PushConfigurator().initPush(app)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(PushAgent.getInstance(app).registrationId)
        sw.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(prefs.getBoolean("IS_PUSH", false))
        PushConfigurator().initPush(app)
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(PushAgent.getInstance(app).registrationId)
    }

    @Test
    fun emergencyContactEditIsStoredAndShown() {
        val rider = loginAs("13800000003")
        try {
            val c = Robolectric.buildActivity(ContactActivity::class.java).setup().get()
            // The submit view exists only after the contact screen has loaded.
            waitUntil { c.findViewById<View>(R.id.UI_Submit) != null }
            c.findViewById<View>(R.id.UI_Submit).performClick()
            val req = shadowOf(c).nextStartedActivityForResult
            // Request code 1 is the one the edit result comes back under.
            assertEquals(1, req.requestCode)
            val e = Robolectric.buildActivity(UpdateContactActivity::class.java, req.intent).setup().get()
            val submit = e.findViewById<View>(R.id.UI_Submit)
            e.findViewById<TextView>(R.id.UI_ContactName).text = "王大哥"
            // A ten-digit phone keeps submit disabled; the eleven-digit one below enables it.
            e.findViewById<TextView>(R.id.UI_ContactPhone).text = "1390000000"
            assertFalse(submit.isEnabled)
            e.findViewById<TextView>(R.id.UI_ContactPhone).text = "13900000008"
            assertTrue(submit.isEnabled)
            submit.performClick()
            waitUntil { e.isFinishing }
            assertEquals(Activity.RESULT_OK, shadowOf(e).resultCode)
            assertEquals("王大哥" to "13900000008", rider.contact_name to rider.contact_phone)
            // Robolectric does not deliver results itself; handing RESULT_OK back makes the
            // contact screen reload the stored values.
            shadowOf(c).receiveResult(req.intent, Activity.RESULT_OK, null)
            waitUntil { text(c, R.id.UI_ContactName) == "王大哥" }
            assertEquals("13900000008", text(c, R.id.UI_ContactPhone))
        } finally { rider.contact_name = ""; rider.contact_phone = "" }
    }

    @Test
    fun passwordResetFromLoginLetsTheRiderLogInWithTheNewOne() {
        // This test starts from the login screen rather than loginAs, so the stored user is
        // cleared first.
        UserHolder.clear()
        val rider = Backend.server.state.riders.first { it.phone == "13800000002" }
        // Saving the old password and restoring it in finally keeps other tests able to log in as
        // 13800000002.
        val old = rider.password
        try {
            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            login.findViewById<View>(R.id.UI_ForgotPwd).performClick()
            val r = Robolectric.buildActivity(UpdatePWDActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
            assertEquals("找回密码", text(r, R.id.UI_Title))
            r.findViewById<TextView>(R.id.UI_InputPhone).text = "13800000002"
            r.findViewById<View>(R.id.UI_GenerateSms).performClick()
            waitUntil { Backend.server.smsCode("13800000002", "302") != null && !r.findViewById<View>(R.id.UI_GenerateSms).isEnabled }
            r.findViewById<TextView>(R.id.UI_InputSms).text = Backend.server.smsCode("13800000002", "302")
            r.findViewById<TextView>(R.id.UI_InputPwd).text = "newpass1"
            r.findViewById<View>(R.id.UI_Submit).performClick()
            waitUntil { r.isFinishing }
            assertEquals("修改成功", ShadowToast.getTextOfLatestToast())
            val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            again.findViewById<TextView>(R.id.UI_InputPhone).text = "13800000002"
            again.findViewById<TextView>(R.id.UI_InputPwd).text = "newpass1"
            again.findViewById<android.widget.CheckBox>(R.id.UI_AgreementCheckBox).isChecked = true
            again.findViewById<View>(R.id.UI_Login).performClick()
            // A matching key after logging in with "newpass1" shows that the server stored the new
            // password.
            waitUntil { UserHolder.getUser().key?.isNotBlank() == true }
            assertEquals(rider.key, UserHolder.getUser().key)
        } finally { rider.password = old }
    }
}
