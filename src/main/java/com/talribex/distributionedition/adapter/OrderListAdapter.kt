/*
 * Binds orders on the home list into rows showing waiting minutes, payment icon, premium note,
 * price, type, VIP badge, addresses, distances, an expandable remark and tag chips. orders is a
 * plain field with no setter, unlike MyOrderListAdapter, so callers must notify the adapter after
 * changing it. Each bind resets the remark to one line and sets fresh click listeners. Tapping a
 * row opens OrderDetailActivity with the order code.
 */
package com.talribex.distributionedition.adapter

import android.app.Activity
import android.content.Intent
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.dpToPxRounded
import app.util.getViewColor
import app.util.applySizeSpan
import app.util.formatDecimal
import app.util.formatDistanceEn
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.order.detail.OrderDetailActivity
import com.talribex.distributionedition.bean.OrderBean
import kotlinx.android.synthetic.main.v2_order_new_list_item_layout.view.*

/**
 * 首页正常订单适配器
 */
class OrderListAdapter : RecyclerView.Adapter<ViewHolder>() {

    // @JvmField exposes orders to Java as a public field with no getter or setter.
    @JvmField
    var orders: List<OrderBean.ListBean>? = null

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val bean = orders!![position]

        // The value is divided by 60 and the quotient is shown; an integer waiting_time of 150
        // gives 2.
        viewHolder.rootView.UI_WaitTime.text = "已等待" + bean.waiting_time / 60 + "分钟"
        viewHolder.rootView.UI_PayStatusIv.setImageResource(if (bean.pay == 1) R.drawable.paid else R.drawable.unpaid)
        if (bean.premium_id > 0) {
            viewHolder.rootView.UI_PremiumPrice.visibility = View.VISIBLE
            viewHolder.rootView.UI_PremiumPrice.text = "含加价" + bean.premium_price + "元"
        } else {
            viewHolder.rootView.UI_PremiumPrice.visibility = View.GONE
        }
        // Only the first character is resized, to 13dp; the rest keeps the view's text size.
        viewHolder.rootView.UI_Price.text = "${viewHolder.rootView.resources.getString(R.string.rmb)}${bean.price.formatDecimal()}"
                .applySizeSpan(13.dpToPxRounded(), 0, 1)
        viewHolder.rootView.UI_OrderType.text = bean.order_typename
        viewHolder.rootView.UI_Vip.visibility = if (bean.vip) View.VISIBLE else View.GONE
        viewHolder.rootView.UI_StartAddress.text = bean.source.takeUnless {
            it.isBlank() && bean.order_type == 4
        } ?: "就近购买"
        viewHolder.rootView.UI_EndAddress.text = bean.target
        // For order_type 4 the start distance and its separator line are INVISIBLE, which keeps
        // their space in the layout, and UI_StartDistance keeps whatever text it last had while
        // hidden.
        if (bean.order_type == 4) {
            viewHolder.rootView.start_distance.visibility = View.INVISIBLE
            viewHolder.rootView.line_distance.visibility = View.INVISIBLE
        } else {
            viewHolder.rootView.start_distance.visibility = View.VISIBLE
            viewHolder.rootView.line_distance.visibility = View.VISIBLE
            viewHolder.rootView.UI_StartDistance.text = bean.startDistance.formatDistanceEn()
        }
        viewHolder.rootView.UI_EndDistance.text = bean.distance.formatDistanceEn()

        when {
            // A null or empty note hides both the remark and its arrow; a note of only spaces is
            // still shown.
            bean.note.isNullOrEmpty() -> {
                viewHolder.rootView.UI_Remark.visibility = View.GONE
                viewHolder.rootView.UI_RemarkControl.visibility = View.GONE
            }
            else -> {
                viewHolder.rootView.UI_Remark.text = bean.note
                viewHolder.rootView.UI_Remark.visibility = View.VISIBLE
                viewHolder.rootView.UI_RemarkControl.visibility = View.VISIBLE
                // A recycled row may hold an earlier order's expanded remark, so each bind starts collapsed.
                viewHolder.rootView.UI_Remark.setSingleLine()
                viewHolder.rootView.UI_RemarkControl.setImageResource(R.drawable.arrow_down)
            }
        }
        viewHolder.rootView.UI_Remark.setOnClickListener {
            // A maxLines of 1 is read as the collapsed state that setSingleLine sets; any other
            // value is treated as expanded.
            if (viewHolder.rootView.UI_Remark.maxLines == 1) {
                viewHolder.rootView.UI_RemarkControl.setImageResource(R.drawable.arrow_up)
                // Turning single-line off lets the remark wrap onto as many lines as it needs.
                viewHolder.rootView.UI_Remark.isSingleLine = false
            } else {
                viewHolder.rootView.UI_RemarkControl.setImageResource(R.drawable.arrow_down)
                viewHolder.rootView.UI_Remark.setSingleLine()
            }
        }
        // The arrow reuses the remark's click handler, so both toggle the same state and keep the
        // icon in step.
        viewHolder.rootView.UI_RemarkControl.setOnClickListener {
            viewHolder.rootView.UI_Remark.callOnClick()
        }

        // The same equality check on the stored tag list avoids rebuilding chips on a rebind.
        // These chips are 12sp, centred, at least 36dp wide and fixed at 19dp high.
        if (viewHolder.rootView.UI_OrderTag.tag != bean.tag) {
            viewHolder.rootView.UI_OrderTag.tag = bean.tag
            viewHolder.rootView.UI_OrderTag.removeAllViews()
            for (tagItem in bean.tag) {
                TextView(viewHolder.rootView.context).apply {
                    setBackgroundResource(R.drawable.bg_order_tag)
                    text = tagItem
                    textSize = 12f
                    gravity = Gravity.CENTER
                    minWidth = 36.dpToPxRounded()
                    setPadding(6.dpToPxRounded(), 0, 6.dpToPxRounded(), 0)
                    setTextColor(getViewColor(R.color.color_white))
                    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 19.dpToPxRounded()).apply {
                        marginStart = 5.dpToPxRounded()
                    }
                }.let {
                    viewHolder.rootView.UI_OrderTag.addView(it)
                }
            }
        }
        // The listener is replaced on every bind, so it always opens the order currently bound to
        // this row; nothing opens when the context is not an Activity.
        viewHolder.rootView.setOnClickListener {
            //进入订单详情
            (viewHolder.rootView.context as? Activity)?.run {
                Intent(this, OrderDetailActivity::class.java).run {
                    putExtra("orderCode", bean.order_code)
                    startActivity(this)
                }
            }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.v2_order_new_list_item_layout, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return orders?.size ?: 0
    }
}
