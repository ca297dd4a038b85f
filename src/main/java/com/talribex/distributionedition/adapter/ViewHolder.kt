/*
 * Holds an inflated row view for OrderListAdapter1 as rootView, with an empty mutable viewCache
 * map.
 */
package com.talribex.distributionedition.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ViewHolder constructor(view: View) : RecyclerView.ViewHolder(view) {
    val rootView: View = view
    var viewCache: MutableMap<Int, View> = mutableMapOf()
}
