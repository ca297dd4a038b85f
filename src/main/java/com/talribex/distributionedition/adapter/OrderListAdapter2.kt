/*
 * Binds the item_order layout through BaseQuickAdapter, which holds the list and calls convert for
 * each row it binds. convert fills wait or reservation time, price, pay status, addresses,
 * distances, remark and string tag chips. It then wires two taps: the row body opens order detail
 * and, in some Tables modes, the grab button posts an EventBus event. Tag chips reuse the view-tag
 * cache, so they are rebuilt only when the tag list changes.
 */
package com.talribex.distributionedition.adapter

import android.app.Activity
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.order.Tables
import app.util.applySizeSpan
import app.util.dpToPxRounded
import app.util.formatDecimal
import app.util.formatDistanceEn
import app.util.getViewColor
import event.BusEvent
import event.EventType
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.order.detail.OrderDetailActivity
import com.talribex.distributionedition.bean.OrderBean
import org.greenrobot.eventbus.EventBus

/**
 * The list, which may be null, goes straight to BaseQuickAdapter with item_order as the row
 * layout. The RecyclerView is kept in the public recyclerView field.
 */
class OrderListAdapter2 constructor(list: List<OrderBean.ListBean>?, mRecycler: RecyclerView) :
    BaseQuickAdapter<OrderBean.ListBean, BaseViewHolder>(
        R.layout.item_order,
        list
    ) {
    val recyclerView: RecyclerView = mRecycler

    override fun convert(holder: BaseViewHolder, item: OrderBean.ListBean?) {
        // Asserts a non-null item, and a null entry in the list throws here. Everything after this
        // line uses item as non-null.
        item!!
        holder.itemView.apply {
            val itemView = this
            // A null or empty pre_time shows minutes waited, with waiting_time divided by 60.
            // Otherwise the row shows the reservation time text instead.
            if (item.pre_time.isNullOrEmpty()) {
                itemView.findViewById<TextView>(R.id.UI_WaitTime).text =
                    "已等待${item.waiting_time / 60}分钟"
            } else {
                itemView.findViewById<TextView>(R.id.UI_WaitTime).text =
                    "预约时间：${item.pre_time}"
            }

            // pay == 1 selects the pic_order_yzf image, and any other value selects pic_order_wzf.
            itemView.findViewById<ImageView>(R.id.UI_PayStatusIv).setImageResource(
                if (item.pay == 1) R.drawable.pic_order_yzf
                else R.drawable.pic_order_wzf
            )
            // A premium_id of 0 or below hides the surcharge line entirely.
            if (item.premium_id > 0) {
                itemView.findViewById<TextView>(R.id.UI_PremiumPrice).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.UI_PremiumPrice).text =
                    "含加价${item.premium_price}元"
            } else {
                itemView.findViewById<TextView>(R.id.UI_PremiumPrice).visibility = View.GONE
            }
            itemView.findViewById<TextView>(R.id.UI_Price).setText(
                (itemView.resources.getString(R.string.tip_price) + item.price.formatDecimal()).applySizeSpan(
                    13.dpToPxRounded(),
                    0,
                    1
                )
            )
            itemView.findViewById<TextView>(R.id.UI_OrderType).text = item.order_typename
            itemView.findViewById<ImageView>(R.id.UI_Vip).visibility = if (item.vip) {
                View.VISIBLE
            } else {
                View.GONE
            }
            // Falls back to 就近购买 only for a blank source on an order_type 4 order. Other blank
            // sources display as they are.
            itemView.findViewById<TextView>(R.id.UI_StartAddress).text =
                (if (item.source.isBlank() && item.order_type == 4) {
                    null
                } else {
                    item.source
                }) ?: "就近购买"
            itemView.findViewById<TextView>(R.id.UI_EndAddress).text = item.target
            // Type 4 hides the start distance block with INVISIBLE, keeping its space. Other types
            // show it and refresh its text.
            if (item.order_type == 4) {
                itemView.findViewById<LinearLayout>(R.id.start_distance).visibility =
                    View.INVISIBLE
                itemView.findViewById<View>(R.id.line_distance).visibility = View.INVISIBLE
            } else {
                itemView.findViewById<LinearLayout>(R.id.start_distance).visibility =
                    View.VISIBLE
                itemView.findViewById<View>(R.id.line_distance).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.UI_StartDistance).text =
                    item.startDistance.formatDistanceEn()
            }
            itemView.findViewById<TextView>(R.id.UI_EndDistance).text = item.distance.formatDistanceEn()
            // A remark shows when the note is non-empty, but the arrow is set to GONE in both
            // branches.
            if (item.note.isNullOrEmpty()) {
                itemView.findViewById<TextView>(R.id.UI_Remark).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.UI_RemarkControl).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.UI_Remark).text = item.note
                itemView.findViewById<TextView>(R.id.UI_Remark).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.UI_RemarkControl).visibility = View.GONE
            }
            // Every bind shows the remark across as many lines as it needs.
            itemView.findViewById<TextView>(R.id.UI_Remark).isSingleLine = false
            itemView.findViewById<ImageView>(R.id.UI_RemarkControl).setOnClickListener {
                itemView.findViewById<TextView>(R.id.UI_Remark).callOnClick()
            }

            // The chip row's tag holds the last tag list it was built for, compared with equals.
            // Binding the same list again skips removing and re-adding chips.
            if (itemView.findViewById<LinearLayout>(R.id.UI_OrderTag).getTag() != item.tag) {
                itemView.findViewById<LinearLayout>(R.id.UI_OrderTag).tag = item.tag
                itemView.findViewById<LinearLayout>(R.id.UI_OrderTag).removeAllViews()
                // Each string becomes a 19dp chip with the shared tag background, zero vertical
                // padding and a 5dp start margin.
                item.tag.forEach {
                    val tv = TextView(itemView.context).apply {
                        setBackgroundResource(R.drawable.shape_order_item_tag_bg)
                        text = it
                        textSize = 12F
                        this.gravity = Gravity.CENTER
                        minWidth = 36.dpToPxRounded()
                        setPadding(6.dpToPxRounded(), 0, 6.dpToPxRounded(), 0)
                        setTextColor(getViewColor(R.color.color_FFFEFF))
                        layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            19.dpToPxRounded()
                        ).apply {
                            marginStart = 5.dpToPxRounded()
                        }
                    }
                    itemView.findViewById<LinearLayout>(R.id.UI_OrderTag).addView(tv)
                }
            }

            // Only the UI_View container opens detail, passing order_code under orderCode. Nothing
            // happens if the context is not an Activity.
            findViewById<ConstraintLayout>(R.id.UI_View).setOnClickListener {
                (context as? Activity)?.apply {
                    startActivity(Intent(this, OrderDetailActivity::class.java).apply {
                        putExtra("orderCode", item.order_code)
                    })
                }
            }
            // The grab button gets its listener only when Tables.timerModes contains Tables.current.
            // The click only posts the order code; whoever subscribes to ITEM_GRAB_ORDERS does the
            // work.
            if (Tables.timerModes.contains(Tables.current)) {
                itemView.findViewById<Button>(R.id.UI_Submit)
                    .setOnClickListener {
                        // The event carries only order_code, taken from the item captured when
                        // this row was bound.
                        EventBus.getDefault().post(BusEvent(EventType.ITEM_GRAB_ORDERS, item.order_code))
                    }
            }

        }
    }
}
