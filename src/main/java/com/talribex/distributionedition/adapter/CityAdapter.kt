/*
 * Shows a list of cities in a RecyclerView, one row per entry with the name and the full name in
 * parentheses. Row taps are passed to a single callback as the tapped position.
 */
package com.talribex.distributionedition.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.talribex.distributionedition.R
import com.talribex.distributionedition.bean.CityBean
import kotlinx.android.synthetic.main.city_list_item_layout.view.*

/**
 * 城市列表列表适配器
 */
class CityAdapter(cityBean: List<CityBean.ListBean>?) : RecyclerView.Adapter<ViewHolder>() {

    // A plain field with no setter, so assigning a new list does not refresh the rows until the
    // adapter is notified.
    var cities: List<CityBean.ListBean>? = cityBean
    private var onItemClickListener: ((Int) -> Unit)? = null//点击事件

    /**
     * 设置item点击事件
     */
    fun setOnItemClickListener(onClick: (Int) -> Unit) {
        // Only one listener is kept; a later call replaces the earlier one.
        this.onItemClickListener = onClick
    }

    /**
     * 通知item被点击
     */
    private fun notifyItemClick(position: Int, view: View) {
        // The view argument is not used: only the position reaches the listener, and nothing
        // happens while no listener is set.
        onItemClickListener?.invoke(position)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // The position is the one captured at bind time.
        viewHolder.rootView.setOnClickListener {
            notifyItemClick(position, it)
        }
        // cities must be non-null here; getItemCount returns 0 for null, so binding is not reached
        // in that case.
        viewHolder.rootView.UI_Name.text = cities!![position].name
        viewHolder.rootView.UI_FullName.text = "(" + cities!![position].full_name + ")"
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.city_list_item_layout, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return cities?.size ?: 0
    }



}
