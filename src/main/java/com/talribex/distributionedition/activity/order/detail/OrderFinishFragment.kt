/*
 * Order detail fragment for orders that have ended. After the base class initView has run, it sets
 * the status label's text and icon. Orders in the cancelled states get the cancelled text and
 * icon, while completed states get a completion text, with a distinct one for state 5. Any other
 * state leaves the label as laid out.
 */
package com.talribex.distributionedition.activity.order.detail

import android.widget.TextView
import com.talribex.distributionedition.R
import app.order.OrderStatusText

class OrderFinishFragment : OrderDetailFragment() {
    override fun getLayoutId(): Int {
        return R.layout.fragment_order_finish
    }

    override fun initView() {
        super.initView()
        when {
            // Cancelled states are tested first, so a state listed in both sets shows as
            // cancelled.
            order.order_state in OrderStatusText.cancelledStatuses -> {
                requireView().findViewById<TextView>(R.id.UI_Order_Status).text = "订单已取消"
                requireView().findViewById<TextView>(R.id.UI_Order_Status).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_order_cancel, 0, 0, 0)
            }
            order.order_state in OrderStatusText.completedStatuses -> {
                requireView().findViewById<TextView>(R.id.UI_Order_Status).text = if (order.order_state == 5) "订单已完成(送达)" else "订单已完成"
                requireView().findViewById<TextView>(R.id.UI_Order_Status).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_delivery_finish, 0, 0, 0)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
