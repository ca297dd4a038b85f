/*
 * Wraps an inflated message-header layout whose RecyclerView lists SocketBean items through a
 * MessageAdapter. Callers take the inflated tree from getView and push new lists with refreshData,
 * which hands the list to the adapter and redraws it.
 */
package com.talribex.distributionedition.activity.main

import android.content.Context
import android.view.LayoutInflater
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talribex.distributionedition.R
import com.talribex.distributionedition.adapter.MessageAdapter
import com.talribex.distributionedition.entity.SocketBean

class MessageHeaderView(context: Context?) : View(context) {
    /**
     * The layout is inflated without a parent, so callers put this tree on screen, not the View
     * subclass itself.
     */
    private val rootView = LayoutInflater.from(context).inflate(R.layout.view_message_header, null)

    private var adapter: MessageAdapter? = null
    var data: List<SocketBean>? = arrayListOf()

    init {
        initRecyclerView()
    }

    fun getView(): View? = rootView

    fun refreshData(messages: List<SocketBean>?) {
        this.data = messages
        with(adapter) {
            this?.setNewData(messages)
            this?.notifyDataSetChanged()
        }
    }

    private fun initRecyclerView() {
        rootView.findViewById<RecyclerView>(R.id.UI_Rl).layoutManager = LinearLayoutManager(context)
        // data is initialised before the init block runs, so the adapter starts with the empty
        // list.
        adapter = MessageAdapter(context, data)
        rootView.findViewById<RecyclerView>(R.id.UI_Rl).adapter = adapter
    }
}
