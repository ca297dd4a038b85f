/*
 * Binds order rows for a RecyclerView from a nullable list of OrderBean.ListBean. Each row
 * inflates item_order into the shared ViewHolder, and onBindViewHolder fills price, pay status,
 * addresses, distances, remark and label chips by calling findViewById on its rootView. Most
 * fields are set on both branches of a check, so a recycled row is overwritten rather than keeping
 * the last order's state. The label chips are the exception: they are cached through the view tag.
 * A tap on a row opens either a web page or the native detail screen, chosen per order by
 * redirect.
 */
package com.talribex.distributionedition.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.applySizeSpan
import app.util.dpToPxRounded
import app.util.formatDecimal
import app.util.formatDistanceEn
import app.util.getViewColor
import com.quadera.lib.activity.WebViewActivity
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.order.detail.OrderDetailActivity
import com.talribex.distributionedition.bean.OrderBean

class OrderListAdapter1 : RecyclerView.Adapter<ViewHolder>() {
    /**
     * The list is read on each count and bind. Replacing it shows up only after the RecyclerView
     * is notified, which this class does not do itself.
     */
    var items: List<OrderBean.ListBean>? = null
    /**
     * Rebuilds one row from the order at position. It also installs the remark toggle and the row
     * click listener on every bind, so each listener captures the current order rather than one
     * bound earlier.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // getItemCount reports 0 while items is null, so binding starts only once a list is set.
        // position indexes that list directly.
        items!![position].apply {
            val itemView = holder.rootView
            val shape = GradientDrawable()
            shape.cornerRadius = 5.dpToPxRounded().toFloat()
            // submit must be a string Color.parseColor accepts, such as #RRGGBB or #AARRGGBB, or
            // the bind throws. A fresh drawable is built each time so rows never share one mutable
            // background.
            shape.setColor(Color.parseColor(submit))
            itemView.findViewById<Button>(R.id.UI_Submit).background = shape

            // Shows waiting_time divided by 60. For an integer value such as 150, this truncates
            // to 2.
            itemView.findViewById<TextView>(R.id.UI_WaitTime).text = "已等待${waiting_time / 60}分钟"

            // Only pay == 1 picks the pic_order_yzf image. Every other value, including 0, picks
            // pic_order_wzf.
            itemView.findViewById<ImageView>(R.id.UI_PayStatusIv).setImageResource(
                if (pay == 1) R.drawable.pic_order_yzf
                else R.drawable.pic_order_wzf
            )

            // Any premium_id of 0 or below hides the surcharge line with GONE, so it takes no
            // space.
            if (premium_id > 0) {
                itemView.findViewById<TextView>(R.id.UI_PremiumPrice).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.UI_PremiumPrice).text = "含加价${premium_price}元"
            } else {
                itemView.findViewById<TextView>(R.id.UI_PremiumPrice).visibility = View.GONE
            }
            // The tip_price string resource is prefixed to the formatted price, and the span call
            // sizes part of that combined text at 13dp.
            itemView.findViewById<TextView>(R.id.UI_Price).setText(
                (itemView.resources.getString(R.string.tip_price) + price.formatDecimal()).applySizeSpan(
                    13.dpToPxRounded(),
                    0,
                    1
                )
            )
            itemView.findViewById<TextView>(R.id.UI_OrderType).text = order_typename
            itemView.findViewById<ImageView>(R.id.UI_Vip).visibility = if (vip) {
                View.VISIBLE
            } else {
                View.GONE
            }

            //起点
            itemView.findViewById<TextView>(R.id.UI_StartAddress).text =
                (if (source.isBlank() && order_type == 4) {
                    // Only a blank source on an order_type 4 order yields null, which the elvis
                    // replaces with 就近购买. A blank source on any other type is shown as it is.
                    null
                } else {
                    source
                }) ?: "就近购买"
            //终点
            itemView.findViewById<TextView>(R.id.UI_EndAddress).text = target

            //起点编号为空时隐藏
            if (source_number.isNullOrEmpty()) {
                itemView.findViewById<TextView>(R.id.UI_StartAddress_Number).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.UI_StartAddress_Number).visibility =
                    View.VISIBLE
            }
            //终点编号为空时隐藏
            if (target_number.isNullOrEmpty()) {
                itemView.findViewById<TextView>(R.id.UI_EndAddress_Number).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.UI_EndAddress_Number).visibility =
                    View.VISIBLE
            }

            //起点编号
            itemView.findViewById<TextView>(R.id.UI_StartAddress_Number).text =
                source_number
            //终点编号
            itemView.findViewById<TextView>(R.id.UI_EndAddress_Number).text =
                target_number

            // This must run after the target text is set, because when hide is 1 it replaces that
            // address with the HTML-parsed hide_desc.
            if (hide == 1) {
                itemView.findViewById<TextView>(R.id.UI_EndAddress).text =
                    Html.fromHtml(hide_desc.toString(), Html.FROM_HTML_MODE_LEGACY)
            }
            // Type 4 orders use INVISIBLE rather than GONE, so the start distance block keeps its
            // space and the row layout does not shift. UI_StartDistance is not refreshed in that
            // case because it is hidden.
            if (order_type == 4) {
                itemView.findViewById<LinearLayout>(R.id.start_distance).visibility =
                    View.INVISIBLE
                itemView.findViewById<View>(R.id.line_distance).visibility = View.INVISIBLE
            } else {
                itemView.findViewById<LinearLayout>(R.id.start_distance).visibility =
                    View.VISIBLE
                itemView.findViewById<View>(R.id.line_distance).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.UI_StartDistance).text =
                    startDistance.formatDistanceEn()
            }
            // The end distance is shown for every order type.
            itemView.findViewById<TextView>(R.id.UI_EndDistance).text = distance.formatDistanceEn()
            // An empty or null note hides both the remark and its arrow. Otherwise the remark
            // starts as one line with the down arrow.
            if (note.isNullOrEmpty()) {
                itemView.findViewById<TextView>(R.id.UI_Remark).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.UI_RemarkControl).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.UI_Remark).text = note
                itemView.findViewById<TextView>(R.id.UI_Remark).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.UI_RemarkControl).visibility = View.VISIBLE
                // A recycled row may hold an earlier order's expanded remark, so each bind starts collapsed.
                itemView.findViewById<TextView>(R.id.UI_Remark).setSingleLine()
                itemView.findViewById<ImageView>(R.id.UI_RemarkControl).setImageResource(R.drawable.icon_order_down)
            }

            // Uses maxLines == 1, which setSingleLine() produces, as the collapsed state. A
            // collapsed remark expands and shows the up arrow, and any other state collapses it
            // again with the down arrow.
            fun toggleRemarkLines(it: View) {
                if (itemView.findViewById<TextView>(R.id.UI_Remark).maxLines == 1) {
                    itemView.findViewById<ImageView>(R.id.UI_RemarkControl)
                        .setImageResource(R.drawable.icon_order_up)
                    itemView.findViewById<TextView>(R.id.UI_Remark).isSingleLine = false
                } else {
                    itemView.findViewById<ImageView>(R.id.UI_RemarkControl)
                        .setImageResource(R.drawable.icon_order_down)
                    itemView.findViewById<TextView>(R.id.UI_Remark).setSingleLine()
                }
            }
            // A tap on the remark text toggles between one line and full text.
            itemView.findViewById<TextView>(R.id.UI_Remark)
                .setOnClickListener {
                    toggleRemarkLines(itemView)
                }
            // The arrow reuses the remark's click, so both views drive the same toggle and state.
            itemView.findViewById<ImageView>(R.id.UI_RemarkControl)
                .setOnClickListener {
                    itemView.findViewById<TextView>(R.id.UI_Remark).callOnClick()
                }

            // The chip row's view tag caches the last label list it was built for (compared with
            // equals), so chips are rebuilt only when label changes, not on every scroll.
            if (itemView.findViewById<LinearLayout>(R.id.UI_OrderTag).getTag() != label) {
                itemView.findViewById<LinearLayout>(R.id.UI_OrderTag).tag = label
                itemView.findViewById<LinearLayout>(R.id.UI_OrderTag).removeAllViews()
                // Each label becomes one TextView chip, 24dp tall with a 5dp end margin. The chips
                // appear in list order.
                label.forEach {
                    val tv = TextView(itemView.context).apply {
                        text = it.name
                        textSize = 12F
                        this.gravity = Gravity.CENTER
                        minWidth = 36.dpToPxRounded()
                        setPadding(
                            6.dpToPxRounded(),
                            3.dpToPxRounded(),
                            6.dpToPxRounded(),
                            3.dpToPxRounded()
                        )

                        // White, written exactly as #FFFFFF or #ffffff, uses the
                        // shape_order_item_tag_bg drawable. Any other value, including mixed case
                        // such as #FfFfFf, goes through parseColor into a 3dp-rounded fill.
                        if (it.color == "#FFFFFF" || it.color == "#ffffff") {
                            setBackgroundResource(R.drawable.shape_order_item_tag_bg)
                        } else {
                            background = GradientDrawable().apply {
                                cornerRadius = 3.dpToPxRounded().toFloat()
                                setColor(Color.parseColor(it.color))
                            }
                        }
                        // Every chip gets the same text color whatever its background.
                        setTextColor(getViewColor(R.color.color_FFFEFF))
                        layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            24.dpToPxRounded()
                        ).apply {
                            marginEnd = 5.dpToPxRounded()
                        }
                    }
                    itemView.findViewById<LinearLayout>(R.id.UI_OrderTag).addView(tv)
                }
            }

            // Reads redirect when tapped, from the order captured at bind time. If the view's
            // context is not an Activity, the safe cast yields null and the tap does nothing.
            itemView.setOnClickListener {
                // When redirect is 1, a WebViewActivity opens at the order's webview URL, titled
                // 订单详情, with canBackStack false. Any other value opens OrderDetailActivity keyed
                // by order_code.
                if (redirect == 1) {
                    (itemView.context as? Activity)?.apply {
                        startActivity(Intent(this, WebViewActivity::class.java).apply {
                            putExtra("title", "订单详情")
                            putExtra("url", webview)
                            putExtra("canBackStack", false)
                        })
                    }
                } else {
                    (itemView.context as? Activity)?.apply {
                        startActivity(Intent(this, OrderDetailActivity::class.java).apply {
                            putExtra("orderCode", order_code)
                        })
                    }
                }
            }
        }
    }

    /**
     * A null list counts as empty, which keeps onBindViewHolder from running before items is set.
     */
    override fun getItemCount(): Int {
        return items?.size ?: 0
    }


    /**
     * Passing false for attachToRoot lets the parent's layout params apply while RecyclerView adds
     * the view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_order, parent, false)
        )
    }
}
