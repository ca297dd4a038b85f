/*
 * Drives the register flow's web screens under Robolectric against the stub backend. One test
 * opens NoticeActivity with title, url and init extras and fires the page-finished callback twice.
 * It then checks that exactly one booking button appears, and that the button starts
 * SubscribeActivity and finishes the notice. The other test logs a rider in, opens ExamActivity
 * from the progress screen's answer entry, and calls the JavaScript interface registered as
 * "device" directly. It checks the token that interface returns, the success call's jump to
 * CertProcessActivity on a cleared task, and that goBack finishes the screen.
 */
package com.talribex.distributionedition.register

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.register.CertProcessActivity
import com.talribex.distributionedition.activity.register.ExamActivity
import com.talribex.distributionedition.activity.register.NoticeActivity
import com.talribex.distributionedition.activity.register.SubscribeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import user.UserHolder

@RunWith(RobolectricTestRunner::class)
class WebPagesTest {
    companion object {
        /**
         * Reading Backend.server here makes its setup happen once, before the first test, rather
         * than inside one.
         */
        @BeforeClass @JvmStatic fun backend() { Backend.server }
    }

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun noticeForANewRiderOffersTheBookingOnce() {
        val url = Backend.server.baseUrl + "/helper/notice.html"
        val notice = Robolectric.buildActivity(NoticeActivity::class.java, Intent(app, NoticeActivity::class.java)
            .putExtra("title", "帮手须知").putExtra("url", url).putExtra("init", true)).setup().get()
        val web = notice.webView()
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        // Page-finished is fired twice so that the single-button assertion shows a repeated load
        // does not add a second booking button.
        repeat(2) { shadowOf(web).webViewClient.onPageFinished(web, url) }
        // Only direct Button children of the frame are counted, so a button nested deeper would
        // not show up here.
        val buttons = (0 until notice.frame.childCount).map { notice.frame.getChildAt(it) }.filterIsInstance<Button>()
        assertEquals(listOf("选择培训场次"), buttons.map { it.text.toString() })
        buttons[0].performClick()
        assertEquals(SubscribeActivity::class.java.name, notice.nextStarted().component!!.className)
        assertTrue(notice.isFinishing)
    }

    @Test
    fun examPageGetsTheKeyAndItsSuccessReturnsToProgress() {
        val progress = progressAfterLogin("13800000005")
        // For rider 13800000005 the progress screen must show training done and the exam still to
        // do, which is why the answer entry leads on to the exam.
        assertEquals(listOf("已完成", "去做题"), listOf(R.id.UI_GoTrain, R.id.UI_GoAnswer).map { progress.findViewById<TextView>(it).text.toString() })
        val exam = Robolectric.buildActivity(ExamActivity::class.java, progress.open(R.id.UI_GoAnswer)).setup().get()
        val web = exam.webView()
        shadowOf(web).webChromeClient.onReceivedTitle(web, "帮手考试")
        assertEquals(web.title, exam.findViewById<TextView>(R.id.UI_ActionBar_Title).text.toString())
        val device = shadowOf(web).getJavascriptInterface("device") as ExamActivity.JsBridge
        assertEquals(UserHolder.getUser().key, device.getToken())
        device.onSuccess()
        val next = exam.nextStarted()
        assertEquals(CertProcessActivity::class.java.name, next.component!!.className)
        // NEW_TASK|CLEAR_TASK means the registration screens beneath are dropped from the back
        // stack.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        device.goBack()
        // Idling the main looper runs any work goBack posted before isFinishing is checked.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(exam.isFinishing)
    }
}
