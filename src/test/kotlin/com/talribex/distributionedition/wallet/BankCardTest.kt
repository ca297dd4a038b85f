/*
 * Robolectric tests of binding a bank card in three steps and unbinding it, and of the add-card
 * page when the session key is refused. The first test chains activities by hand. A click in one
 * page starts an intent, started waits for it and pops it from the shadow, and the next activity
 * is built from that intent. The manager activity is kept through its controller, so newIntent can
 * deliver the intents that bring it back to the same instance, which its single-top launch mode
 * relies on. Server state is read inside synchronized(st).
 */
package com.talribex.distributionedition.wallet

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.github.kittinunf.fuel.core.FuelManager
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.user.wallet.bank.AddBankCardActivity
import com.talribex.distributionedition.activity.user.wallet.bank.AddBankCardPhoneActivity
import com.talribex.distributionedition.activity.user.wallet.bank.AddBankCardVerifyActivity
import com.talribex.distributionedition.activity.user.wallet.bank.BankCardBindFragment
import com.talribex.distributionedition.activity.user.wallet.bank.BankCardManagerActivity
import com.talribex.distributionedition.activity.user.wallet.bank.BankCardManagerFragment
import com.talribex.distributionedition.bean.BindCardStepOneBean
import com.talribex.distributionedition.loginAs
import com.talribex.distributionedition.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BankCardTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { Backend.server }
    }

    /**
     * A getter, so each use reads Backend.server.state again.
     */
    private val st get() = Backend.server.state
    private fun started(a: Activity): Intent {
        // The start follows an asynchronous request, so this polls with peek, which leaves the
        // queue unchanged, and then pops the intent.
        waitUntil { shadowOf(a).peekNextStartedActivity() != null }
        return shadowOf(a).nextStartedActivity
    }
    /**
     * Polls until the latest toast has exactly this text. An older toast with other text keeps it
     * polling until waitUntil gives up.
     */
    private fun toast(text: String) = waitUntil { ShadowToast.getLatestToast() != null && ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun cardBoundInThreeStepsShowsInTheManagerAndUnbinds() {
        val r = loginAs("13800000003")
        val app = RuntimeEnvironment.getApplication()
        // Single-top is checked because the test later delivers intents with newIntent to this
        // same manager instead of building a new one.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP,
            app.packageManager.getActivityInfo(ComponentName(app, BankCardManagerActivity::class.java), 0).launchMode)
        val managerCtl = Robolectric.buildActivity(BankCardManagerActivity::class.java).setup()
        val manager = managerCtl.get()
        fun page() = manager.supportFragmentManager.findFragmentById(R.id.UI_Main)
        // The manager shows a bind fragment or a manager fragment in UI_Main. This rider has no
        // card yet, so the bind fragment must appear and have its view before the click.
        waitUntil { page() is BankCardBindFragment && page()!!.view != null }
        page()!!.requireView().findViewById<View>(R.id.UI_BankBind).performClick()

        // Step 1: the holder's name comes from the user centre; the bank from the card number.
        val add = Robolectric.buildActivity(AddBankCardActivity::class.java, started(manager)).setup().get()
        waitUntil { add.findViewById<EditText?>(R.id.UI_ContactName)?.text?.toString() == r.name }
        val card = add.findViewById<EditText>(R.id.UI_BankCard)
        add.findViewById<EditText>(R.id.UI_IDCard).setText("33010619900101567x")
        // A 16-digit number that no bank is matched to: submitting shows the toast below and
        // starts no activity.
        card.setText("1234567890123456")
        add.findViewById<View>(R.id.UI_Submit).performClick()
        toast("暂不支持该银行的卡")
        assertNull(shadowOf(add).peekNextStartedActivity())
        card.setText("6222020000001234")
        // The field regroups the digits in fours as they are set.
        assertEquals("6222 0200 0000 1234", card.text.toString())
        add.findViewById<View>(R.id.UI_Submit).performClick()
        val toPhone = started(add)
        // The lower-case x typed into the ID number is passed on in upper case.
        assertEquals("33010619900101567X", toPhone.getStringExtra("idCard"))
        assertEquals("中国工商银行", toPhone.getParcelableExtra<BindCardStepOneBean>("data")!!.bankName)

        // Step 2: the reserved phone.
        val phone = Robolectric.buildActivity(AddBankCardPhoneActivity::class.java, toPhone).setup().get()
        assertEquals("中国工商银行", phone.findViewById<TextView>(R.id.UI_Bank).text.toString())
        // The reserved phone entered is the rider's own, so the code below is stored under
        // r.phone.
        phone.findViewById<EditText>(R.id.UI_Phone).setText(r.phone)
        phone.findViewById<View>(R.id.UI_Submit).performClick()

        // Step 3: the type-303 code; a wrong one is refused.
        val verify = Robolectric.buildActivity(AddBankCardVerifyActivity::class.java, started(phone)).setup().get()
        val sms = verify.findViewById<TextView>(R.id.UI_GenerateSms)
        sms.performClick()
        // The send button disables itself once the code request succeeds, and the test uses this
        // as the sign that the server holds a code.
        waitUntil { !sms.isEnabled }
        val code = Backend.server.smsCode(r.phone, "303")!!
        val input = verify.findViewById<EditText>(R.id.UI_InputSms)
        // Picks a six-digit value that can never equal the real code.
        input.setText(if (code == "000000") "111111" else "000000")
        verify.findViewById<View>(R.id.UI_Submit).performClick()
        toast("验证码错误")
        assertNull(shadowOf(verify).peekNextStartedActivity())
        input.setText(code)
        verify.findViewById<View>(R.id.UI_Submit).performClick()
        toast("绑定成功")
        val back = started(verify)
        assertEquals(BankCardManagerActivity::class.java.name, back.component!!.className)
        // Only the CLEAR_TOP bit is required; other flags may also be set.
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)

        // The manager, brought back with the intent, shows the card; 解绑 returns it to the bind page.
        managerCtl.newIntent(back)
        waitUntil { page() is BankCardManagerFragment && page()!!.view != null }
        val shown = page()!!.requireView()
        assertEquals("中国工商银行", shown.findViewById<TextView>(R.id.UI_Bank_Name).text.toString())
        // The tail 1234 is taken from the card number entered in step 1.
        assertEquals("尾号1234 储蓄卡", shown.findViewById<TextView>(R.id.UI_Bank_Info).text.toString())
        shown.findViewById<View>(R.id.UI_Submit).performClick()
        toast("解绑成功")
        // Unbinding starts another manager intent, which is delivered the same way and must bring
        // back the bind fragment.
        managerCtl.newIntent(started(manager))
        waitUntil { page() is BankCardBindFragment }
        // Checks the server side: the rider has no card left.
        assertTrue(synchronized(st) { st.cards.none { it.rider == r.id } })
    }

    @Test
    fun addCardShowsTheErrorPageWhenTheUserCentreRefuses() {
        loginAs("13800000003")
        // Replaces the headers set by loginAs with a key the server refuses. The finally block
        // logs in again, which puts valid headers back for later tests.
        FuelManager.instance.baseHeaders = mapOf("key" to "expired-key", "uuid" to "1")
        try {
            val add = Robolectric.buildActivity(AddBankCardActivity::class.java).setup().get()
            toast("登录已失效，请重新登录")
            // Collects the texts of all shown TextViews in the window, since the error view is
            // found here by its text and not by an id.
            fun texts(v: View): List<String> = if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
                else listOfNotNull((v as? TextView)?.takeIf { it.isShown }?.text?.toString())
            waitUntil { "加载失败，点击重试" in texts(add.window.decorView) }
            // The form is never inflated when the user-centre load fails.
            assertNull(add.findViewById<View?>(R.id.UI_ContactName))
        } finally { loginAs("13800000003") }
    }
}
