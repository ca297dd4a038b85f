/*
 * Shows a list of orders in a RecyclerView, filling each row from an OrderBean.ListBean. Assigning
 * items replaces the whole list and redraws every row. Each bind sets the price, tip, addresses,
 * distances, remark and tag chips, and puts a click listener on the row that opens
 * OrderDetailActivity with that order's order_code. The isOrderManager flag, fixed at
 * construction, makes the time line show the order status and hides the submit button.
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
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.order.detail.OrderDetailActivity
import com.talribex.distributionedition.bean.OrderBean

import kotlinx.android.synthetic.main.item_list_order.view.*

import app.order.OrderStatusText
import app.util.dpToPxRounded
import app.util.formatDecimal
import app.util.formatDistanceCn
import app.util.getViewColor

class ListOrderAdapter(list: List<OrderBean.ListBean>? , private val isOrderManager: Boolean = false) : RecyclerView.Adapter<ListOrderAdapter.ViewHolder>() {
    var items : List<OrderBean.ListBean>? = list
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount(): Int {
        // A null list counts as zero rows, so onBindViewHolder is not called and the items!! below
        // cannot throw.
        return items?.size?:0
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_list_order,parent,false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val listBean = items!![position]
        val imageRes = if (listBean.pay == 1) R.drawable.ic_pay else R.drawable.ic_un_pay
        holder.itemView.UI_Pay.setImageResource(imageRes)
        val spannableStringBuilder = SpannableStringBuilder("￥" + listBean.price.formatDecimal())
        // The first character, the currency sign, is set to 17dp.
        spannableStringBuilder.setSpan(AbsoluteSizeSpan(17.dpToPxRounded()), 0,1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The last three characters are enlarged to 22dp; for the text "￥12.50" (length 6) the
        // span runs from 3 to 6 and covers ".50".
        spannableStringBuilder.setSpan(AbsoluteSizeSpan(22.dpToPxRounded()), spannableStringBuilder.length - 3,spannableStringBuilder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        holder.itemView.UI_Price.text = spannableStringBuilder
        holder.itemView.UI_OrderType.text = listBean.order_typename
        // The text is blank only when tip is exactly the string "0"; any other value is shown as a
        // surcharge.
        holder.itemView.UI_Tip.text = if(listBean.tip=="0") "" else "(附加费${listBean.tip}元)"
        holder.itemView.UI_Vip.visibility = if (listBean.vip) View.VISIBLE else View.GONE
        // The fallback text is used only when source is blank and order_type is 4; other blank
        // sources are shown as they are.
        val start = if(listBean.source.isBlank() && listBean.order_type==4) null else listBean.source
        holder.itemView.UI_StartAddress.text = start ?: "就近购买"
        holder.itemView.UI_EndAddress.text = listBean.target
        holder.itemView.UI_StartDistance.text = listBean.startDistance.formatDistanceCn()
        holder.itemView.UI_EndDistance.text = listBean.distance.formatDistanceCn()
        holder.itemView.UI_Remark.text = "备注：${listBean.note}"
        // The view's tag holds the last tag list drawn, so chips are rebuilt only when a recycled
        // row gets a list that is not equal to it.
        if(holder.itemView.UI_OrderTag.tag != listBean.tag){
            holder.itemView.UI_OrderTag.tag = listBean.tag
            holder.itemView.UI_OrderTag.removeAllViews()
            listBean.tag.forEach {
                val textView = TextView(holder.itemView.context)
                textView.setBackgroundResource(R.drawable.bg_order_tag)
                textView.text = it
                textView.textSize = 14f
                textView.setPadding(10.dpToPxRounded(), 3.dpToPxRounded(), 10.dpToPxRounded(), 3.dpToPxRounded())
                textView.setTextColor(textView.getViewColor(R.color.colorPrimary))
                val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                layoutParams.marginStart = 5.dpToPxRounded()
                textView.layoutParams = layoutParams
                holder.itemView.UI_OrderTag.addView(textView)
            }
        }
        // A new listener is made on each bind so the click uses this row's current bean, not one
        // from a recycled row.
        holder.itemView.setOnClickListener(OrderClickListener(holder.itemView,imageRes,listBean))
        if(isOrderManager){
            holder.itemView.UI_Time.text = OrderStatusText.statusText(listBean.order_state)
            holder.itemView.UI_Submit.visibility = View.GONE
        }else{
            holder.itemView.UI_Time.text = listBean.require
            holder.itemView.UI_Submit.visibility = View.VISIBLE
        }
    }

    private class OrderClickListener constructor(private val view: View, imageRes: Int, private val listBean: OrderBean.ListBean) : View.OnClickListener
    {
        override fun onClick(v: View?) {

            // The row's context is used because the click's View argument is nullable.
            view.context.let {


                // If the context is not an Activity, the click does nothing.
                if(it is Activity){
                    val intent = Intent(it, OrderDetailActivity::class.java)
                    intent.putExtra("orderCode",listBean.order_code)
                    it.startActivity(intent)
                }
            }
        }
    }

    class ViewHolder(root: View) : RecyclerView.ViewHolder(root)
}
