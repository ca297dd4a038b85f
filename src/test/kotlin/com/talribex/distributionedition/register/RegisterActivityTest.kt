/*
 * Tests registration against the stub server: fetching an SMS code, submitting the form, and the
 * server's refusals. The form opens with the Hangzhou extras the city picker sends. Before that,
 * UserHolder is cleared so no earlier sign-in carries over, and this init runs before the activity
 * property because it is declared first. requestCode and submit both reset the toast first, so any
 * later toast comes from that action.
 */
package com.talribex.distributionedition.register

import android.content.Intent
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.github.kittinunf.fuel.core.FuelManager
import com.quadera.lib.activity.WebViewActivity
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.register.CertProcessActivity
import com.talribex.distributionedition.activity.register.RegisterActivity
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.md5
import user.UserHolder

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { Backend.server }
    }

    init { UserHolder.clear() }
    private val activity = Robolectric.buildActivity(RegisterActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), RegisterActivity::class.java)
            .putExtra("adCode", "330100").putExtra("agentId", "1").putExtra("adName", "杭州")).setup().get()
    private fun text(id: Int, value: String) = activity.findViewById<EditText>(id).setText(value)
    private val smsButton get() = activity.findViewById<TextView>(R.id.UI_GenerateSms)

    private fun requestCode(phone: String) {
        text(R.id.UI_InputPhone, phone)
        ShadowToast.reset()
        smsButton.performClick()
        // Any toast marks the server's reply, whether it is a success or a refusal.
        waitUntil { ShadowToast.getLatestToast() != null }
    }

    private fun submit(code: String) {
        text(R.id.UI_InputSms, code)
        text(R.id.UI_InputPwd, "abc123")
        activity.findViewById<CheckBox>(R.id.UI_AgreementCheckBox).isChecked = true
        ShadowToast.reset()
        activity.click(R.id.UI_Submit)
    }

    @Test
    fun newRiderRegistersWithTheIssuedCode() {
        activity.click(R.id.UI_Agreement)
        assertEquals(WebViewActivity::class.java.name, activity.nextStarted().component!!.className)
        requestCode("13911110001")
        assertFalse(smsButton.isEnabled)
        assertTrue(smsButton.text.endsWith("s重新获取"))
        // The submitted code is the one the stub server issued for this phone.
        submit(Backend.server.smsCode("13911110001", "301")!!)
        val next = activity.nextStarted()
        assertEquals(CertProcessActivity::class.java.name, next.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        val rider = Backend.server.state.riders.first { it.phone == "13911110001" }
        // The agentId "1" from the extras is stored as agent 1, and the password is stored as its
        // md5.
        assertEquals(listOf(1, md5("abc123")), listOf(rider.agent_id, rider.password))
        assertEquals(rider.key, UserHolder.getUser().key)
        // The new key is kept both in the local user and as Fuel's default request header.
        assertEquals(rider.key, FuelManager.instance.baseHeaders!!["key"])
    }

    @Test
    fun refusalsShowTheServersMessage() {
        // A phone the server already knows is refused with the server's message, and the button
        // stays enabled because no countdown starts.
        requestCode("13800000001")
        assertEquals("该手机号已注册", ShadowToast.getTextOfLatestToast())
        assertTrue(smsButton.isEnabled)
        requestCode("13911110002")
        // Picks a code sure to differ from the issued one: 000000, or 111111 if the issued code
        // happens to be 000000.
        submit("000000".takeIf { it != Backend.server.smsCode("13911110002", "301") } ?: "111111")
        // submit does not wait, so the reply is awaited here.
        waitUntil { ShadowToast.getLatestToast() != null }
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
