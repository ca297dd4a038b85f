/*
 * Shows one notice, identified by the "id" extra of the launching intent. loadData fetches the
 * detail and either stores it in info and switches to the content page, or shows the empty page
 * when the response carries no data. onContentReady then fills the views from info, so it relies
 * on info being set first. retryLoad repeats the same fetch.
 */
package com.talribex.distributionedition.activity.message

import android.view.View
import android.widget.TextView
import app.util.dpToPx
import app.util.formatTimestamp
import app.util.toHtmlText
import com.quadera.lib.activity.DynamicActivity
import com.talribex.distributionedition.R
import com.talribex.distributionedition.bean.NoticeDetailBean
import com.talribex.distributionedition.request.API

class NoticeDetailActivity : DynamicActivity() {
    /**
     * Lazy so the intent is read on first use rather than during construction.
     */
    private val noticeIdLazy = lazy { this.intent.getStringExtra("id") }
    fun getNoticeId():String? { return noticeIdLazy.value }

    /**
     * Reading this before a successful load throws, since lateinit has no default.
     */
    lateinit var info:NoticeDetailBean

    override fun getActionBarTitle(): String {
        return "公告详情"
    }

    override fun inflateActionBar(): View {
        val bar = super.inflateActionBar()
        bar.elevation = 0.3f.dpToPx()
        return bar
    }

    override fun getMainLayoutId(): Int {
        return R.layout.activity_notice_detail
    }

    override suspend fun loadData() {
        // Throws if the activity was started without an "id" extra.
        val bean = API.getNoticeDetail(getNoticeId()!!,false)
        if (bean.data != null){
            info = bean.data
            showContentPage()
        }else{
            showEmptyPage()
        }
    }

    override suspend fun retryLoad() {
        loadData()
    }

    override fun onContentReady() {
        findViewById<TextView>(R.id.UI_Title).text = info.title
        findViewById<TextView>(R.id.UI_Time).text = info.startTime.formatTimestamp("yyyy-MM-dd HH:mm")
        findViewById<TextView>(R.id.UI_Content).text = info.content.toHtmlText()
        findViewById<TextView>(R.id.UI_Name).text = info.source
    }

}
