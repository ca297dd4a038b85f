/*
 * Binds order summaries into rows of the order list. Each row shows the price with a resized
 * currency sign and last digits, optional premium and tip notes, a VIP badge, addresses and
 * distances, a remark, a strip of tag chips and a status text. Assigning orders refreshes every
 * row through its setter. Tapping a row opens OrderDetailActivity with the order code when the
 * row's context is an Activity.
 */
package com.talribex.distributionedition.adapter

import android.app.Activity
import android.content.Intent
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.order.OrderStatusText
import app.util.formatDecimal
import app.util.dpToPxRounded
import app.util.getViewColor
import app.util.formatDistanceCn
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.order.detail.OrderDetailActivity
import com.talribex.distributionedition.bean.OrderBean
import kotlinx.android.synthetic.main.item_layout_my_order.view.*
import kotlin.text.isBlank

/**
 * 订单列表适配器
 */
class MyOrderListAdapter(list: List<OrderBean.ListBean>?) : RecyclerView.Adapter<ViewHolder>() {

    /**
     * The setter calls notifyDataSetChanged on each assignment, even when the same list is
     * assigned again.
     */
    var orders: List<OrderBean.ListBean>? = list
        get() {
            return field
        }
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // orders is non-null whenever getItemCount is above 0, which is the only case in which
        // rows are bound.
        val bean = orders!![position]
        // A pay of exactly 1 picks the red icon; any other value picks the yellow one.
        val imgId = if (bean.pay == 1) R.drawable.red_money else R.drawable.yellow_money
        viewHolder.rootView.UI_PremiumPrice.setImageResource(imgId)

        // The first character is sized 17dp and the last three characters 22dp; for a 6-character
        // text the second span covers indices 3 to 6.
        viewHolder.rootView.UI_Price.text = SpannableStringBuilder("${viewHolder.rootView.resources.getString(R.string.rmb)}${bean.price.formatDecimal()}").apply {
            setSpan(AbsoluteSizeSpan(17.dpToPxRounded()), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(AbsoluteSizeSpan(22.dpToPxRounded()), this.length - 3, this.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // A positive premium_id shows the premium note, and zero or below hides it, so a recycled
        // row never keeps an earlier order's note.
        if (bean.premium_id > 0) {
            viewHolder.rootView.UI_RaisePriceTips.visibility = View.VISIBLE
            viewHolder.rootView.UI_RaisePriceTips.text = "含加价${bean.premium_price}元"
        } else {
            viewHolder.rootView.UI_RaisePriceTips.visibility = View.GONE
        }

        viewHolder.rootView.UI_OrderType.text = bean.order_typename
        // Only the exact string "0" clears the tip text; any other value, including an empty one,
        // shows the surcharge wording.
        viewHolder.rootView.UI_Tip.text = if (bean.tip == "0" ) "" else "(附加费${bean.tip}元)"
        viewHolder.rootView.UI_Vip.visibility = if (bean.vip ) View.VISIBLE else View.GONE
        // The fixed fallback text is used only when source is blank and order_type is 4; a blank
        // source for any other type stays blank.
        viewHolder.rootView.UI_StartAddress.text = bean.source.takeUnless {
            it.isBlank() && bean.order_type == 4
        } ?: "就近购买"
        viewHolder.rootView.UI_EndAddress.text = bean.target
        viewHolder.rootView.UI_StartDistance.text = bean.startDistance.formatDistanceCn()
        viewHolder.rootView.UI_EndDistance.text = bean.distance.formatDistanceCn()
        viewHolder.rootView.UI_Remark.text = "备注：" + bean.note
        // The tag list is stored as the view's tag, so the chips are rebuilt only when the new
        // list is not equal to the one last bound, and rebinding the same order skips the rebuild.
        if (viewHolder.rootView.UI_OrderTag.tag != bean.tag) {
            viewHolder.rootView.UI_OrderTag.tag = bean.tag
            viewHolder.rootView.UI_OrderTag.removeAllViews()
            for (tagItem in bean.tag) {
                TextView(viewHolder.rootView.context).apply {
                    setBackgroundResource(R.drawable.bg_order_tag)
                    text = tagItem
                    textSize = 14f
                    setPadding(10.dpToPxRounded(), 3.dpToPxRounded(), 10.dpToPxRounded(), 3.dpToPxRounded())
                    setTextColor(getViewColor(R.color.color_white))
                    // Each chip gets a 5dp start margin, which spaces it from the previous chip.
                    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                        marginStart = 5.dpToPxRounded()
                    }
                }.let {
                    viewHolder.rootView.UI_OrderTag.addView(it)
                }
            }
        }

        // The safe cast makes the tap do nothing when the row's context is not an Activity.
        viewHolder.rootView.setOnClickListener {
            //进入订单详情
            (viewHolder.rootView.context as? Activity)?.run {
                Intent(this, OrderDetailActivity::class.java).run {
                    putExtra("orderCode", bean.order_code)
                    startActivity(this)
                }
            }
        }

        viewHolder.rootView.UI_Time.text = OrderStatusText.statusText(bean.order_state)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_layout_my_order, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return orders?.size ?: 0
    }

}
