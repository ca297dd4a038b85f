/*
 * Shows the home list of orders, taken from the hosting MainActivity, under a header of socket
 * messages read from DataCleaner. The list is refreshed when the page is shown, restored or pulled
 * down, and each refresh caches the orders before handing them to the adapter. EventBus events
 * start or block order grabbing through the shared canGrab flag; a successful grab opens the order
 * detail and asks MainActivity to reload. onPageShown builds the header and adapter, and until
 * then refreshes only store the list because the adapter is null.
 */
package com.talribex.distributionedition.activity.main

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.ToastUtil
import event.BusEvent
import event.EventType
import com.quadera.lib.activity.DynamicFragment
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.order.detail.OrderDetailActivity
import com.talribex.distributionedition.activity.order.manager.OrderManagerActivity
import com.talribex.distributionedition.adapter.OrderListAdapter2
import com.talribex.distributionedition.bean.OrderBean
import com.talribex.distributionedition.entity.SocketBean
import com.talribex.distributionedition.request.API
import data.DataCleaner
import kotlinx.android.synthetic.main.fragment_main_home_list.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeListFragment : DynamicFragment() {

    private var adapter: OrderListAdapter2? = null
    private var orderList: MutableList<OrderBean.ListBean>? = null
    private var headerView: MessageHeaderView? = null

    /**
     * False while a grab is under way here or after a START_GRABBING_ORDERS event, so further grab
     * requests are dropped until it is true again.
     */
    private var canGrab = true
    /**
     * Latest socket messages from DataCleaner, replaced on every refresh and shown by the header.
     */
    private var socketBeans: List<SocketBean> = mutableListOf()

    override fun getMainLayoutId() = R.layout.fragment_main_home_list

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onDestroyView() {
        // Drops the adapter with its views; onPageShown builds a new one, and refreshes before
        // then only update orderList.
        adapter = null
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            launch { refreshOrderList() }
        }
    }

    override suspend fun onRestoreState(bundle: Bundle) {
        super.onRestoreState(bundle)
        // A hidden page skips the refresh here; onHiddenChanged refreshes it once it is shown.
        if (isHidden) return
        refreshOrderList()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: BusEvent) {
        if (event.type == EventType.START_GRABBING_ORDERS) {
            canGrab = false
        } else if (event.type == EventType.OTHER_GRABBING_ORDERS) {
            canGrab = true
        } else if (event.type == EventType.LONG_PRESS_TO_GRAB_ORDERS || event.type == EventType.ITEM_GRAB_ORDERS) {
            // The event data must be a String order code, or the cast throws on the main thread.
            // While another grab is under way (canGrab false) the request is ignored.
            if (!canGrab) return
            val orderCode = event.data as String
            launch { grabOrder(orderCode) }
        }
    }

    private suspend fun grabOrder(orderCode: String) {
        // Set before the network call so grab events arriving during the request are ignored.
        canGrab = false
        val res = API.takeOrder(orderCode, true, "快速抢单中...")
        if (res.isOk) {
            ToastUtil.showToastFromFragment(this, "抢单成功")
            val intent = Intent(context, OrderDetailActivity::class.java)
            intent.putExtra("orderCode", orderCode)
            startActivity(intent)
        }
        // Reset whether or not the grab succeeded, so a failed grab does not block later ones.
        canGrab = true
        // The list comes from MainActivity: it reloads it from the server and then refreshes this page.
        (activity as? MainActivity)?.loadOrders()
    }

    override suspend fun loadContent() {
        refreshOrderList()
    }

    override suspend fun retryLoad() {
        // Waits half a second before reloading the list.
        delay(500)
        refreshOrderList()
    }

    private suspend fun refreshOrderList() {
        // socket备注
        socketBeans = DataCleaner.getSocketBeans()
        headerView?.refreshData(socketBeans)

        val main = activity as? MainActivity
        if (main == null) {
            // Without a MainActivity host there is no order source, so the error page is shown
            // instead.
            showErrorPage()
            return
        }
        showContentPage()
        try {
            // toMutableList gives this fragment its own copy. If MainActivity returns null, the !!
            // throws and the catch below leaves the previous list and adapter data in place.
            applyOrders(main.getOrderList()!!.toMutableList())
        } catch (e: Exception) {
        }
    }

    private suspend fun applyOrders(orderList: MutableList<OrderBean.ListBean>) {
        // The cache write is awaited on IO before the adapter gets the new list.
        cacheOrders(orderList)
        this.orderList = orderList
        // Does nothing while the adapter is null, but orderList is kept and passed to the adapter
        // built in onPageShown.
        adapter?.setNewData(orderList)
    }

    // Runs on the IO dispatcher; failures are ignored
    private suspend fun cacheOrders(orderList: MutableList<OrderBean.ListBean>) {
        try {
            withContext(Dispatchers.IO) {
                DataCleaner.cacheOrders(orderList)
            }
        } catch (e: Exception) {
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onPageShown() {
        var startX = 0f
        var startY = 0f
        var endX: Float
        var endY: Float

        // A new header is built each time the page is shown, so later refreshes update this
        // instance.
        headerView = MessageHeaderView(context)
        UI_Refresh.apply {
            setRefreshHeader(ClassicsHeader(this@HomeListFragment.context))
            setOnRefreshListener {
                launch {
                    (activity as? MainActivity)?.loadOrders()
                    refreshOrderList()
                    // Ends the pull-down animation only after the list has been reloaded.
                    UI_Refresh?.finishRefresh()
                }
            }
            setEnableLoadMore(false)
        }
        UI_Recycler.layoutManager = LinearLayoutManager(context)
        // orderList may still be null here, before the first refresh.
        adapter = OrderListAdapter2(orderList, UI_Recycler).apply {
            addHeaderView(headerView?.getView())
        }
        UI_Recycler.adapter = adapter
        UI_Recycler.addItemDecoration(object : RecyclerView.ItemDecoration() {})

        // A horizontal swipe of more than 100px in either direction opens order management
        UI_Slide.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    startX = event.x
                    startY = event.y
                }
                MotionEvent.ACTION_UP -> {
                    endX = event.x
                    endY = event.y
                    // For example, a down at x=50 and an up at x=200 gives 150 > 100, which is a
                    // swipe; a 60px move does nothing. The vertical positions are not checked.
                    if (startX < endX && endX - startX > 100) {
                        startActivity(Intent(context, OrderManagerActivity::class.java))
                    }else if (startX > endX && startX - endX > 100) {
                        startActivity(Intent(context, OrderManagerActivity::class.java))
                    }
                }
            }
            // Returning true consumes every touch on UI_Slide.
            true
        }
    }
}
