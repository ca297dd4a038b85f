/*
 * Drives MessageCenterActivity against the shared backend. On the default notices tab, the test
 * waits until all four notice titles appear and confirms the adapter holds exactly four rows.
 * Tapping the first row must open NoticeDetailActivity with id 12. Switching to the messages tab
 * must list three messages. A rider with no messages must see the empty-page text. The tall-screen
 * qualifier lets every row be laid out, so the texts() search finds them all.
 */
package com.talribex.distributionedition.message

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.flyco.tablayout.CommonTabLayout
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.message.MessageCenterActivity
import com.talribex.distributionedition.activity.message.NoticeDetailActivity
import com.talribex.distributionedition.loginAs
import com.talribex.distributionedition.pop.awaitStart
import com.talribex.distributionedition.pop.runUntil
import com.talribex.distributionedition.pop.texts
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A tall screen, so every row of the short lists is laid out. */
@Config(qualifiers = "h1000dp")
@RunWith(RobolectricTestRunner::class)
class MessageCenterTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { Backend.server }
    }

    /**
     * The list and the empty page both live under UI_Content, so text searches run on this
     * container.
     */
    private fun MessageCenterActivity.content() = findViewById<ViewGroup>(R.id.UI_Content)
    private fun MessageCenterActivity.rows() = content().findViewById<RecyclerView>(R.id.UI_Recycler)
    /**
     * Clicks the second child of the tab strip, which is the messages tab.
     */
    private fun MessageCenterActivity.messagesTab() =
        (findViewById<CommonTabLayout>(R.id.UI_Tab).getChildAt(0) as ViewGroup).getChildAt(1).performClick()

    @Test
    fun noticesAndMessagesTabsListTheServersItemsAndANoticeOpensItsDetail() {
        loginAs("13800000001")
        val centre = Robolectric.buildActivity(MessageCenterActivity::class.java).setup().get()
        val notices = listOf("天气提醒", "平台规则更新", "端午配送奖励活动", "关于保证金的说明")
        // containsAll ignores order and extra text, so the itemCount check that follows makes sure
        // no unexpected rows exist.
        runUntil { texts(centre.content()).containsAll(notices) }
        assertEquals(4, centre.rows().adapter!!.itemCount)
        // Row 0 is whatever the adapter lists first, and it must carry id 12.
        centre.rows().getChildAt(0).performClick()
        assertEquals("12", centre.awaitStart(NoticeDetailActivity::class.java).getStringExtra("id"))

        centre.messagesTab()
        runUntil { texts(centre.content()).containsAll(listOf("订单已完成", "提现到账", "欢迎加入")) }
        assertEquals(3, centre.rows().adapter!!.itemCount)
    }

    @Test
    fun riderWithoutMessagesSeesTheEmptyPage() {
        loginAs("13800000002")
        val centre = Robolectric.buildActivity(MessageCenterActivity::class.java).setup().get()
        centre.messagesTab()
        runUntil { "暂无数据，点击刷新" in texts(centre.content()) }
    }
}
