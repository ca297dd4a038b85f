/*
 * Drives the certification progress screen through the states a rider can be in on the stub server
 * and checks which screen each button opens. newRider seeds the rider's fields and signs in before
 * the activity is built, so the screen's first request already sees that state. progress then
 * waits until content is visible before any click. Started intents are read from Robolectric's
 * started-activity queue through open and nextStarted.
 */
package com.talribex.distributionedition.register

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.login.LoginActivity
import com.talribex.distributionedition.activity.main.MainActivity
import com.talribex.distributionedition.activity.register.CertProcessActivity
import com.talribex.distributionedition.activity.register.ExamActivity
import com.talribex.distributionedition.activity.register.NoticeActivity
import com.talribex.distributionedition.activity.register.SubscribeSuccessActivity
import com.talribex.distributionedition.activity.register.TipActivity
import com.talribex.distributionedition.activity.register.UploadIDCardActivity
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
import stubs.server.Rider
import user.UserHolder

@RunWith(RobolectricTestRunner::class)
class CertProcessActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { Backend.server }
    }

    /**
     * These are the flags expected when a screen replaces the whole task, so back cannot return to
     * the progress screen.
     */
    private val clearTask = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

    /** The progress screen of a new rider in the state [setup] gives, once the server's answer shows. */
    private fun progress(setup: Rider.() -> Unit = {}): CertProcessActivity {
        newRider(setup)
        return Robolectric.buildActivity(CertProcessActivity::class.java).setup().get().also { a -> waitUntil { a.isContentVisible() } }
    }

    @Test
    fun eachStepOpensItsScreen() {
        // A rider with no fields set is sent to ID upload. With cert_status 3 the rider is sent
        // instead to a tip of type 0 that carries the server's reason.
        assertEquals(UploadIDCardActivity::class.java.name, progress().open(R.id.UI_GoCert).component!!.className)
        progress { cert_status = 3; reason = "照片模糊" }.open(R.id.UI_GoCert).let {
            assertEquals(TipActivity::class.java.name, it.component!!.className)
            assertEquals(0, it.getIntExtra("type", -1))
            assertEquals("照片模糊", it.getStringExtra("tip"))
        }
        // cert_status 1 with no session booked opens the notice page in its first-time mode.
        progress { cert_status = 1 }.open(R.id.UI_GoTrain).let {
            assertEquals(NoticeActivity::class.java.name, it.component!!.className)
            assertTrue(it.getBooleanExtra("init", false))
            assertTrue(it.getStringExtra("url")!!.endsWith("/helper/notice.html"))
        }
        // Once train_id is set, the answer button hides and the training button shows the booking.
        // Adding scene 1 then makes the answer button open the exam page.
        val booked = progress { cert_status = 1; train_id = 2 }
        assertEquals(View.INVISIBLE, booked.findViewById<View>(R.id.UI_GoAnswer).visibility)
        assertEquals(SubscribeSuccessActivity::class.java.name, booked.open(R.id.UI_GoTrain).component!!.className)
        progress { cert_status = 1; train_id = 2; scene = 1 }.open(R.id.UI_GoAnswer).let {
            assertEquals(ExamActivity::class.java.name, it.component!!.className)
            assertTrue(it.getStringExtra("url")!!.endsWith("/wadt/index.html"))
        }
    }

    @Test
    fun enabledRiderGoesToHome() {
        // With every step complete and enable 1, the screen leaves for home without waiting for
        // content, and it copies enable into the local user.
        newRider { cert_status = 2; train_id = 2; scene = 1; exam = 2; enable = 1 }
        val screen = Robolectric.buildActivity(CertProcessActivity::class.java).setup().get()
        val home = screen.nextStarted()
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        assertEquals(clearTask, home.flags)
        assertTrue(home.hasExtra("online"))
        assertEquals(1, UserHolder.getUser().enable)
    }

    @Test
    fun logoutReturnsToLogin() {
        val screen = progress()
        // The rider is looked up before logout, because logout nulls its key on the server.
        val rider = Backend.server.state.riders.first { it.key == UserHolder.getUser().key }
        val login = screen.open(R.id.UI_Exit)
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertNull(rider.key)
        assertTrue(UserHolder.getUser().key.isNullOrEmpty())
    }

    @Test
    fun rejectionTipShowsTheReasonAndOffersANewUpload() {
        // The tip screen is built directly with the extras the progress screen sends for a
        // rejection.
        val tip = Robolectric.buildActivity(TipActivity::class.java, Intent(RuntimeEnvironment.getApplication(), TipActivity::class.java)
            .putExtra("type", 0).putExtra("tip", "照片模糊")).setup().get()
        assertEquals(listOf("审核不通过", "照片模糊"), listOf(R.id.UI_Subject, R.id.UI_Tip).map { tip.findViewById<TextView>(it).text.toString() })
        val upload = tip.open(R.id.UI_Button)
        assertEquals(UploadIDCardActivity::class.java.name, upload.component!!.className)
        // Status 3 is forwarded to the upload screen, and the tip closes itself.
        assertEquals(3, upload.getIntExtra("status", 0))
        assertTrue(tip.isFinishing)
    }
}
