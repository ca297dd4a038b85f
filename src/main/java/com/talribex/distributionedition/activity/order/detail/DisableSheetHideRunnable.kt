/*
 * When run, marks the order map fragment's bottom sheet as not hideable, so it cannot enter the
 * hidden state.
 */
package com.talribex.distributionedition.activity.order.detail

import android.view.View

class DisableSheetHideRunnable(private val view: View?, private val fragment: OrderMapFragment) : Runnable {
    override fun run() {
        OrderMapFragment.getBottomSheetBehavior(fragment).isHideable = false
    }
}
