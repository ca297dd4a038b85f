/*
 * Tells DiffUtil how two order lists differ, matching rows by order_code. The caller must set
 * oldList and newList before running the diff; a null list counts as empty.
 */
package com.talribex.distributionedition.adapter

import androidx.recyclerview.widget.DiffUtil

import com.talribex.distributionedition.bean.OrderBean

class OrderDiffCall : DiffUtil.Callback() {
    var oldList : List<OrderBean.ListBean>? = null
    var newList : List<OrderBean.ListBean>? = null
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList?.get(oldItemPosition)?.order_code == newList?.get(newItemPosition)?.order_code
    }

    override fun getOldListSize(): Int {
        return oldList?.size?:0
    }

    override fun getNewListSize(): Int {
        return newList?.size?:0
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldList?.get(oldItemPosition)
        val new = newList?.get(newItemPosition)
        // Only these five fields are compared, so changes to price, addresses or distances alone
        // do not mark a row as changed.
        return old?.order_type == new?.order_type && old?.order_state == new?.order_state && old?.tip == new?.tip && old?.note == new?.note && old?.pay == new?.pay
    }
}
