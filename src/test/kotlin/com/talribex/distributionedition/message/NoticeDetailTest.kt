/*
 * Opens NoticeDetailActivity with a notice id as a string extra. For notice 11, it checks the
 * title, time, content and source shown against the server's record. An id the server does not
 * give must show the empty page. AdActivity is checked separately: it must be a WebViewActivity
 * whose action-bar title comes from its title extra.
 */
package com.talribex.distributionedition.message

import android.content.Intent
import android.widget.TextView
import com.quadera.lib.activity.WebViewActivity
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.AdActivity
import com.talribex.distributionedition.activity.message.NoticeDetailActivity
import com.talribex.distributionedition.loginAs
import com.talribex.distributionedition.pop.runUntil
import com.talribex.distributionedition.pop.texts
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class NoticeDetailTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { Backend.server }
    }

    /**
     * Logs in the rider first, so the detail request is made as that rider.
     */
    private fun open(id: String): NoticeDetailActivity {
        loginAs("13800000001")
        return Robolectric.buildActivity(NoticeDetailActivity::class.java, Intent().putExtra("id", id)).setup().get()
    }

    @Test
    fun showsTitleTimeTextAndSourceOfTheServersNotice() {
        val notice = open("11")
        // Waits for the title as the sign that the request finished before checking the other
        // fields.
        runUntil { notice.findViewById<TextView>(R.id.UI_Title)?.text == "端午配送奖励活动" }
        val start = Backend.server.state.notices.first { it.id == "11" }.start_time
        // start_time is in seconds and Date needs milliseconds. The screen must format in GMT+8;
        // for example, start 0 would read 1970-01-01 08:00.
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm").apply { timeZone = TimeZone.getTimeZone("GMT+8") }.format(Date(start * 1000))
        assertEquals(time, notice.findViewById<TextView>(R.id.UI_Time).text.toString())
        // trim removes whitespace that the rendered content may carry around the text.
        assertEquals("端午期间每完成20单奖励50元，多劳多得。", notice.findViewById<TextView>(R.id.UI_Content).text.toString().trim())
        assertEquals("平台运营", notice.findViewById<TextView>(R.id.UI_Name).text.toString())
    }

    @Test
    fun noticeTheServerDoesNotGiveShowsTheEmptyPage() {
        val notice = open("15")
        runUntil { "暂无数据，点击刷新" in texts(notice.window.decorView) }
    }

    @Test
    fun adPageIsAWebPageTitledFromItsParams() {
        val intent = Intent().putExtra("title", "新人冲单奖励").putExtra("url", Backend.server.baseUrl + "/helper/notice.html")
        // Assigning to a WebViewActivity variable compiles only if AdActivity is a subclass of it.
        val ad: WebViewActivity = Robolectric.buildActivity(AdActivity::class.java, intent).setup().get()
        assertEquals("新人冲单奖励", ad.findViewById<TextView>(R.id.UI_ActionBar_Title).text.toString())
    }
}
