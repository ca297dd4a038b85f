/*
 * Works like MessageFragment but uses API.getNoticeList: the error page for missing data, the
 * empty page for an empty list, and otherwise items is replaced and the adapter notified. Bodies
 * are rendered through toHtmlText. Each row opens NoticeDetailActivity with the notice's id passed
 * as the "id" extra.
 */
package com.talribex.distributionedition.activity.message

import android.content.Intent
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.formatTimestamp
import app.util.toHtmlText
import com.quadera.lib.activity.DynamicFragment
import com.talribex.distributionedition.R
import com.talribex.distributionedition.adapter.ViewHolder
import com.talribex.distributionedition.bean.NoticeBean
import com.talribex.distributionedition.request.API
import kotlinx.android.synthetic.main.fragment_message_list.*
import kotlinx.android.synthetic.main.item_message.view.*
import kotlinx.coroutines.launch

/**
 * 公告: the first page of /v1/notice/getnoticelist; pull to refresh reloads it and a tap opens the
 * notice's detail.
 */
class NoticeFragment : DynamicFragment() {
    private var items: List<NoticeBean.Item> = emptyList()

    override fun createMainLayout() = R.layout.fragment_message_list

    override suspend fun loadContent() {
        val data = API.getNoticeList(1, 20, false).data
        if (data == null) return showErrorPage()
        // A missing or empty result returns before items is touched, so the adapter still holds
        // the rows of the last successful load.
        if (data.list.isEmpty()) return showEmptyPage()
        items = data.list
        showContentPage()
        UI_Recycler?.adapter?.notifyDataSetChanged()
    }

    override suspend fun retryLoad() = loadContent()

    override fun onPageShown() {
        // Pull to refresh reuses loadContent, and finishRefresh runs once it returns. Load more is
        // turned off because only page 1 is ever fetched.
        UI_Refresh.setOnRefreshListener { launch { loadContent(); UI_Refresh?.finishRefresh() } }
        UI_Refresh.setEnableLoadMore(false)
        UI_Recycler.layoutManager = LinearLayoutManager(context)
        UI_Recycler.adapter = object : RecyclerView.Adapter<ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                ViewHolder(layoutInflater.inflate(R.layout.item_message, parent, false))

            override fun getItemCount() = items.size

            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                val item = items[position]
                holder.rootView.apply {
                    UI_Title.text = item.title
                    UI_Content.text = item.content.toHtmlText()
                    UI_Time.text = item.createTime.formatTimestamp("yyyy-MM-dd HH:mm")
                    // The listener is set again on every bind, so a recycled row opens the notice
                    // it currently shows.
                    setOnClickListener {
                        startActivity(Intent(context, NoticeDetailActivity::class.java).putExtra("id", item.id))
                    }
                }
            }
        }
    }
}
