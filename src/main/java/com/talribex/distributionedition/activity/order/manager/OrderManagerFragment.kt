package com.talribex.distributionedition.activity.order.manager

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quadera.lib.activity.StaticFragment
import com.talribex.distributionedition.R
import com.talribex.distributionedition.adapter.MyOrderListAdapter
import com.talribex.distributionedition.request.API
import event.BusEvent
import event.EventType
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

/**
 * One tab of my orders: the rider's orders in one state (1 待取货, 2 配送中, 3 已完成). The state
 * lives in the arguments, so the system can re-create the fragment with the no-argument form.
 */
class OrderManagerFragment() : StaticFragment() {
    constructor(state: Int) : this() {
        arguments = Bundle().apply { putInt("state", state) }
    }

    private val state get() = arguments?.getInt("state") ?: 1
    private val orderAdapter = MyOrderListAdapter(null)

    override fun getLayoutId() = R.layout.fragment_order_manager

    override fun initView() {
        requireView().findViewById<RecyclerView>(R.id.UI_Recycler).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = orderAdapter
        }
        launch { loadOrders() }
    }

    /** Reloads when the page is shown again; before the view exists initView does the first load. */
    fun refresh() {
        if (view != null) launch { loadOrders() }
    }

    /**
     * Any bundle ("update" from the detail screen, or an empty one from a push) means an order changed.
     * The registry keys by class, so it holds only the last tab started: that one reloads every tab.
     */
    override suspend fun onRestoreState(bundle: Bundle) {
        super.onRestoreState(bundle)
        parentFragmentManager.fragments.filterIsInstance<OrderManagerFragment>().forEach { it.refresh() }
    }

    private suspend fun loadOrders() {
        val orders = API.getMyOrderList(state, 1, 20, false).data ?: return
        orderAdapter.orders = orders.list
        // The counts of the first two tabs become the badges of OrderManagerActivity.
        when (state) {
            1 -> EventBus.getDefault().post(BusEvent(EventType.PENDING_ORDER_NUM, orders.count))
            2 -> EventBus.getDefault().post(BusEvent(EventType.DELIVERY_ORDER_NUM, orders.count))
        }
    }
}
