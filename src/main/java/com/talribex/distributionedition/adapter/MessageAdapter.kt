/*
 * Lists SocketBean messages through BaseQuickAdapter, showing each title and the content followed
 * by its formatted time. A tap opens the order screen for that message, then clears its data and
 * removes its row.
 */
package com.talribex.distributionedition.adapter

import android.content.Context
import android.util.Log
import app.util.formatTimestamp
import app.location.PushNotifier
import data.DataCleaner
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talribex.distributionedition.R
import com.talribex.distributionedition.entity.SocketBean

class MessageAdapter (context: Context,list: List<SocketBean>?):
        BaseQuickAdapter<SocketBean, BaseViewHolder> (R.layout.item_layout_mesaage,list){
    init {
        setOnItemClickListener { adapter, view, position ->
            Log.e("MessageAdapter", "&position---- $position")
            (adapter.getItem(position) as SocketBean).run {
                // The order intent is built from the clicked item and started before
                // DataCleaner.clean and adapter.remove receive that item.
                PushNotifier.startIntent(context, PushNotifier.buildSocketOrderIntent(context, this))
                DataCleaner.clean(this)
                // The position given to the listener is the one removed, so it is the same row
                // whose item was just handled.
                adapter.remove(position)
            }
        }
    }
    override fun convert(helper: BaseViewHolder, item: SocketBean?) {
        Log.e("MessageAdapter", "&position---- ${item}")
        Log.e("MessageAdapter", "&position333---- ${item?.time}")
        // Content and formatted time are joined with no separator; with Kotlin's nullable string
        // concatenation, a null content or time appears as the text null.
        helper.setText(R.id.orderType,item?.title)
                .setText(R.id.date,item?.content+item?.time?.formatTimestamp("yyyy-MM-dd HH:mm:ss"))
    }


}
