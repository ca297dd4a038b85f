/*
 * Loads the first 20 messages from API.getMessageList into items and shows them in UI_Recycler.
 * loadContent chooses the error page when the response has no data and the empty page when the
 * list is empty. Otherwise it stores the list, shows the content page and refreshes the adapter.
 * onPageShown wires pull to refresh to the same loadContent, turns off load more, and installs an
 * adapter that reads items on every bind.
 */
package com.talribex.distributionedition.activity.message

import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.formatTimestamp
import com.quadera.lib.activity.DynamicFragment
import com.talribex.distributionedition.R
import com.talribex.distributionedition.adapter.ViewHolder
import com.talribex.distributionedition.bean.MessageBean
import com.talribex.distributionedition.request.API
import kotlinx.android.synthetic.main.fragment_message_list.*
import kotlinx.android.synthetic.main.item_message.view.*
import kotlinx.coroutines.launch

/** 我的消息: the first page of the rider's messages (/v1/notice/getmsg); pull to refresh reloads it. */
class MessageFragment : DynamicFragment() {
    /**
     * Replaced wholesale on each successful load; the adapter reads this field directly, so it has
     * to be set before notifyDataSetChanged.
     */
    private var items: List<MessageBean.Item> = emptyList()

    override fun createMainLayout() = R.layout.fragment_message_list

    override suspend fun loadContent() {
        val data = API.getMessageList(1, 20, false).data
        if (data == null) return showErrorPage()
        if (data.list.isEmpty()) return showEmptyPage()
        items = data.list
        showContentPage()
        UI_Recycler?.adapter?.notifyDataSetChanged()
    }

    override suspend fun retryLoad() = loadContent()

    override fun onPageShown() {
        // finishRefresh runs after loadContent returns, whichever page it chose; on error or empty
        // results items keeps its previous list.
        UI_Refresh.setOnRefreshListener { launch { loadContent(); UI_Refresh?.finishRefresh() } }
        UI_Refresh.setEnableLoadMore(false)
        UI_Recycler.layoutManager = LinearLayoutManager(context)
        UI_Recycler.adapter = object : RecyclerView.Adapter<ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                ViewHolder(layoutInflater.inflate(R.layout.item_message, parent, false))

            override fun getItemCount() = items.size

            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                val item = items[position]
                holder.rootView.UI_Title.text = item.title
                holder.rootView.UI_Content.text = item.content
                holder.rootView.UI_Time.text = item.createTime.formatTimestamp("yyyy-MM-dd HH:mm")
            }
        }
    }
}
