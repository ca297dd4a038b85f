/*
 * Builds the order detail panel of the grab screen. The constructor inflates grab_details_view
 * without attaching it to this ViewGroup, and bindViews then copies the order's fields into its
 * text views and rebuilds the row of tag chips. This ViewGroup never lays the layout out, so
 * callers must take it from getView and place it in their own hierarchy.
 */
package com.talribex.distributionedition.activity.grab

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.util.formatDistanceCn
import app.util.dpToPxRounded
import app.util.getViewColor
import com.talribex.distributionedition.R
import com.talribex.distributionedition.bean.OrderDetailBean

/**
 * 用于展示订单详细信息的界面。
 */
class GrabDetailsView(context: Context?, data: OrderDetailBean, mBaseView: View) : ViewGroup(context) {
    /**
     * 视图。
     */
    private val view: View = LayoutInflater.from(context).inflate(R.layout.grab_details_view, this, false)

    /**
     * 订单实体。
     */
    var order: OrderDetailBean? = data

    /**
     * Runs after view and order are set, because property initializers above it run first in
     * declaration order. Placed above them, bindViews would read unset fields.
     */
    init {
        // 初始化。
        bindViews()
    }

    /**
     * 获取视图。
     */
    fun getView(): View? {
        return view
    }

    /**
     * 为所有视图绑定数据。
     */
    private fun bindViews() {
        // 配送来源。
        val uiSourceName = view.findViewById<TextView>(R.id.UI_SourceName)
        uiSourceName.text = order?.order_sourcename

        // 起点。
        val uiOrderStarting = view.findViewById<TextView>(R.id.UI_Order_Starting)
        // The !! throws if source is null. A blank source is swapped for the fixed nearby-purchase
        // label only when order_type is 4. For example, source "" with type 4 shows the label,
        // while source "" with type 3 stays blank.
        val uiOrderStartingText = order?.source!!.takeUnless {
            it.isBlank() && order?.order_type == 4
        } ?: "就近购买"
        uiOrderStarting.text = uiOrderStartingText

        // 配送距离。
        val uiOrderDistance = view.findViewById<TextView>(R.id.UI_Order_Distance)
        uiOrderDistance.text = "配送距离${order?.distance?.formatDistanceCn()}"

        // 终点。
        val uiOrderEnd = view.findViewById<TextView>(R.id.UI_Order_End)
        uiOrderEnd.text = order?.target

        // 备注。
        val uiOrderNotes = view.findViewById<TextView>(R.id.UI_Order_Notes)
        uiOrderNotes.text = order?.note ?: ""

        // 配送类型名称。
        val uiOrderTypeName = view.findViewById<TextView>(R.id.UI_OrderType)
        uiOrderTypeName.text = order?.order_typename

        // Tag。
        val uiOrderTag = view.findViewById<LinearLayout>(R.id.UI_OrderTag)
        // The LinearLayout's view tag remembers the tag list last rendered, so chips are rebuilt
        // only when the order's tags differ by equals. On the first bind that view tag is null, so
        // a null tag list adds no chips.
        if (uiOrderTag.tag != order?.tag) {
            uiOrderTag.tag = order?.tag
            uiOrderTag.removeAllViews()
            order?.tag?.forEach {
                // 创建Tag元素。
                val textView = TextView(this.context)
                textView.setBackgroundResource(R.drawable.view_drawable_order_tag)
                textView.text = it
                textView.textSize = 12f
                textView.gravity = Gravity.CENTER
                textView.minWidth = 36.dpToPxRounded()
                val padding = 6.dpToPxRounded()
                textView.setPadding(padding, 0, padding, 0)
                textView.setTextColor(textView.getViewColor(R.color.view_order_tag_text_color))
                // 创建Tag元素的布局。
                val layoutParams = LinearLayout.LayoutParams(-2, 19.dpToPxRounded())
                layoutParams.marginStart = 5.dpToPxRounded()
                textView.layoutParams = layoutParams
                // 添加到布局中。
                uiOrderTag.addView(textView)
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {

    }
}
