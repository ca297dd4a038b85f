/*
 * Tab selection listener whose select and reselect callbacks both do nothing.
 */
package com.talribex.distributionedition.activity.order.manager

import com.flyco.tablayout.listener.OnTabSelectListener

internal class EmptyTabSelectListener : OnTabSelectListener {
    override fun onTabSelect(position: Int) {
    }

    override fun onTabReselect(position: Int) {
    }
}
