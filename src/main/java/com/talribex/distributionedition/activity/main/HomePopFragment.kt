/*
 * Shows the orders waiting to be grabbed under a message header, and reacts to bus events about
 * new orders. loadContent first checks the floating-window permission, asking at most once every
 * ten minutes, or opens the floating popup. It then waits briefly and calls refreshAll, which puts
 * cached socket messages into the header and fetches orders through loadOrders and
 * updateOrderList. onPageShown wires up the refresh layout, the adapter and the swipe gesture, and
 * later refreshes run through autoRefresh or refreshAll. The fragment registers on the default
 * EventBus once its activity exists, and onDestroy unregisters it and closes the activity's socket
 * client.
 */
package com.talribex.distributionedition.activity.main

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quadera.lib.activity.DynamicFragment
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.order.detail.OrderDetailActivity
import com.talribex.distributionedition.activity.order.manager.OrderManagerActivity
import com.talribex.distributionedition.adapter.OrderListAdapter2
import com.talribex.distributionedition.bean.OrderBean
import com.talribex.distributionedition.bean.OrderDetailBean
import com.talribex.distributionedition.entity.SocketBean
import com.talribex.distributionedition.request.API
import event.BusEvent
import event.EventType
import permission.FloatPermissionUtil
import data.DataCleaner
import com.scwang.smartrefresh.layout.api.RefreshLayout
import callback.FloatingPermissionCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.popup.GrabOrderPopup
import app.popup.RefreshPopup
import app.util.showToastFromFragment
import app.dialog.MessageDialog
import kotlin.jvm.internal.Ref

/**
 * 首页Pop
 * 接收到新订单时弹窗
 */
class HomePopFragment : DynamicFragment() {

    /**
     * Holds the latest messages from DataCleaner, so onPageShown can fill a header that is built
     * after refreshAll has already run.
     */
    private var socketBeans: List<SocketBean> = ArrayList()

    /**
     * Set in onPageShown and cleared in onDestroyView; while it is null, the safe calls skip every
     * adapter update.
     */
    private var orderAdapter: OrderListAdapter2? = null

    /**
     * Latest fetched list, passed to the adapter when onPageShown creates it, so a fetch that
     * finished earlier still appears.
     */
    private var orderList: List<OrderBean.ListBean>? = null

    //悬浮窗
    private lateinit var floatingWindow: RefreshPopup

    private var pendingRefresh = true

    /**
     * Built in onPageShown; until then refreshAll skips the header update.
     */
    private var messageHeader: MessageHeaderView? = null

    override fun getMainLayoutId() = R.layout.fragment_home_pop

    /**
     * Shows content and loads orders only when the host is MainActivity; any other host gets the
     * error page. If loading throws, the spinner is stopped so the layout does not stay in its
     * refreshing state.
     */
    private suspend fun refreshAll() {

        val list = DataCleaner.getSocketBeans()
        socketBeans = list

        messageHeader?.refreshData(list)

        (activity as? MainActivity)?.let {
            showContentPage()
            try {
                loadOrders()
            } catch (e: Exception) {
                view?.findViewById<SmartRefreshLayout>(R.id.UI_Refresh)?.finishRefresh()
            }
        } ?: showErrorPage()
    }

    /**
     * The fetch runs in its own coroutine, so this returns at once and updateOrderList ends the
     * refresh later.
     */
    private suspend fun loadOrders() {
        try {

            //待抢单
            launch {
                val orderBean = API.getOrderList(false).data

                // Null data only stops the spinner and leaves the previous orders on screen.
                orderBean?.also {
                    updateOrderList(it.list)
                } ?: view?.findViewById<SmartRefreshLayout>(R.id.UI_Refresh)?.finishRefresh()
            }
        } catch (ignore: Exception) {
        }
    }

    /**
     * Caches first, then stores and shows the list, and stops the spinner last, so the layout goes
     * idle only after the adapter has the new data.
     */
    private suspend fun updateOrderList(list: MutableList<OrderBean.ListBean>) {
        cacheOrders(list)
        orderList = list
        orderAdapter?.setNewData(list)
        view?.findViewById<SmartRefreshLayout>(R.id.UI_Refresh)?.finishRefresh()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onPageShown() {

        // The header is built with the content page, after refreshAll read the messages.
        messageHeader = MessageHeaderView(context).apply { refreshData(socketBeans) }

        val smart_refresh = requireView().findViewById<SmartRefreshLayout>(R.id.UI_Refresh)
        smart_refresh.setRefreshHeader(ClassicsHeader(context))
        smart_refresh.setOnRefreshListener { refreshLayout ->
            onRefresh(refreshLayout)
        }
        smart_refresh.setEnableLoadMore(false)

        val recycleView = requireView().findViewById<RecyclerView>(R.id.UI_Recycler)
        recycleView.layoutManager = LinearLayoutManager(context)
        orderAdapter = OrderListAdapter2(
            orderList,
            recycleView
        )
        // The message header becomes the adapter's first row, ahead of the orders.
        orderAdapter?.addHeaderView(messageHeader?.getView())
        recycleView.adapter = orderAdapter
        requireView().findViewById<TextView>(R.id.UI_ListOrderRefresh).setOnClickListener {
            onRefreshButtonClick(it)
        }

        // 自定义 ItemDecoration
        recycleView.addItemDecoration(MainPageItemDecoration())

        //左右滑动进入订单管理
        val x1 = Ref.FloatRef()
        // These boxes let the listener keep the touch-down position until the matching up event;
        // all touches on the slide view share them.
        val x2 = Ref.FloatRef()
        val y1 = Ref.FloatRef()
        val y2 = Ref.FloatRef()
        requireView().findViewById<TextView>(R.id.UI_Slide)
            .setOnTouchListener { v, event -> onSlideTouch(x1, y1, x2, y2, this, v, event) }
    }

    /**
     * Stores the start point on ACTION_DOWN and, on ACTION_UP, opens OrderManagerActivity when the
     * horizontal travel exceeds 100 pixels in either direction; y values are stored but never
     * compared. E.g. down at x=50 and up at x=180 gives 130, which opens the screen; up at x=120
     * gives 70, which does nothing.
     */
    private fun onSlideTouch(
        x1: Ref.FloatRef,
        y1: Ref.FloatRef,
        x2: Ref.FloatRef,
        y2: Ref.FloatRef,
        fragment: HomePopFragment,
        v: View,
        event: MotionEvent
    ): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                x1.element = event.x
                y1.element = event.y
            }

            MotionEvent.ACTION_UP -> {
                x2.element = event.x
                y2.element = event.y
                if (x1.element < x2.element && x2.element - x1.element > 100) {
                    fragment.startActivity(
                        Intent(
                            fragment.context,
                            OrderManagerActivity::class.java
                        )
                    )
                } else if (x1.element > x2.element && x1.element - x2.element > 100) {
                    fragment.startActivity(
                        Intent(
                            fragment.context,
                            OrderManagerActivity::class.java
                        )
                    )
                }
            }
        }
        // Consuming every event, including ACTION_DOWN, is what makes the view receive the later
        // ACTION_UP.
        return true
    }

    /**
     * After this, refreshes that finish late skip the adapter through the null check.
     */
    override fun onDestroyView() {
        orderAdapter = null
        super.onDestroyView()
    }

    /**
     * The last request time defaults to 0, so the first run always qualifies. E.g. a request
     * 540000 ms ago (9 min) is below 600000, so no dialog appears and the floating window is not
     * shown either.
     */
    override suspend fun loadContent() {
        var lastTime = 0L
        context?.apply {
            val sp = applicationContext.getSharedPreferences(
                packageName, Context.MODE_PRIVATE
            )
            val editor = sp.edit()
            //上次请求时间
            lastTime = sp.getLong("FLOATING_PERMISSION_TIME", 0L)

            editor.apply()
        }

        if (!FloatPermissionUtil.hasPermission(context!!)) {
            //未开启浮窗权限,10分钟申请一次
            if (System.currentTimeMillis() - lastTime >= 10 * 60 * 1000) {
                requestFloatingPermission()
            }
        } else {
            showFloatingWindow()
        }
        // First refresh runs 600 ms after the permission step.
        delay(600)
        refreshAll()
    }

    /**
     * A retry waits 800 ms and repeats only the refresh; the permission step is not repeated.
     */
    override suspend fun retryLoad() {
        delay(800L)
        refreshAll()
    }

    /**
     * Saves the request time before the dialog appears, so the ten-minute wait counts from the
     * prompt even if the user picks the later option. If permission is already granted, it shows
     * the floating window instead.
     */
    private fun requestFloatingPermission() {
        context!!.takeIf { !FloatPermissionUtil.hasPermission(it) }?.apply {

            context?.apply {
                val sp = applicationContext.getSharedPreferences(
                    packageName, Context.MODE_PRIVATE
                )
                val editor = sp.edit()
                //记录请求时间
                editor.putLong("FLOATING_PERMISSION_TIME", System.currentTimeMillis())
                editor.apply()
            }

            // 权限未授予，显示提示信息或引导用户开启权限

            MessageDialog(context!!)
                .setContent("弹窗抢单需要开启悬浮窗权限,开启后才能更好接单！")
                .setLeftButton("稍后再说") { dismiss() }
                .setRightButton("申请权限") {
                    // The dialog closes as soon as the request starts, whatever the result.
                    FloatPermissionUtil.requestPermission(
                        this@HomePopFragment.activity as Activity,
                        FloatingPermissionCallback(this@HomePopFragment)
                    )
                    dismiss()
                }
                .show()

        } ?: run {
            // 权限已授予，显示悬浮窗
            showFloatingWindow()
        }
    }

    /**
     * Each call creates a new popup and replaces the field's previous reference.
     */
    private fun showFloatingWindow() {
        floatingWindow = RefreshPopup()
        floatingWindow.show(activity!!)
    }

    private fun onRefreshButtonClick(it: View?) {
        // Goes through autoRefresh so the header animation plays, and the layout's listener then
        // runs refreshAll.
        requireView().findViewById<SmartRefreshLayout>(R.id.UI_Refresh).autoRefresh()
    }

    private fun onRefresh(it: RefreshLayout) {
        launch {
            refreshAll()
        }
    }

    /**
     * Showing the fragment again triggers a full refresh; hiding it does nothing.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            launch {
                refreshAll()
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // 在 Fragment 中注册 EventBus
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * 该方法用于接收发布的消息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: BusEvent) {
        // Delivered on the main thread because the branches touch views. START_NEW_ORDERS
        // refreshes and opens a popup for the order code in data, REFRESH_POP_ORDER only
        // refreshes, and ITEM_GRAB_ORDERS grabs an order. Other types are ignored.
        if (event.type == EventType.START_NEW_ORDERS) {
            requireView().findViewById<SmartRefreshLayout>(R.id.UI_Refresh).autoRefresh()
            launch {
                showOrderDetail(event.data.toString())
            }
        } else if (event.type == EventType.REFRESH_POP_ORDER) {
            requireView().findViewById<SmartRefreshLayout>(R.id.UI_Refresh).autoRefresh()
        } else if (event.type == EventType.ITEM_GRAB_ORDERS) {
            // data must be a String here, otherwise the cast throws ClassCastException.
            val orderCode = event.data as String
            launch {
                grabOrder(orderCode)
            }
        }
    }

    private suspend fun showOrderDetail(orderCode: String) {
        val bean = API.getOrderDetail(orderCode, false)
        // The popup appears only when the response is ok and carries data.
        if (bean.isOk() && bean.data != null) {
            GrabOrderPopup().show(context!!, bean.data as OrderDetailBean)
        }
    }

    /**
     * On success, shows a toast and opens the detail screen with the "orderCode" extra; the list
     * reloads either way, so a failed grab still refreshes.
     */
    private suspend fun grabOrder(orderCode: String) {
        val res = API.takeOrder(orderCode, true, "抢单中...")
        if (res.isOk()) {
            showToastFromFragment("抢单成功")
            Intent(context, OrderDetailActivity::class.java)
                .apply { putExtra("orderCode", orderCode) }
                .also { startActivity(it) }
        }
        refreshAll()
    }

    override fun onResume() {
        super.onResume()
        // requireView throws when no view exists yet, which the empty catch absorbs.
        try {
            requireView().findViewById<SmartRefreshLayout>(R.id.UI_Refresh).autoRefresh()
        } catch (ignore: Exception) {
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 在 Fragment 销毁时取消注册 EventBus
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        // The socket connection (held by WebSocketService) ends together with this fragment.
        (activity as? MainActivity)?.webSocketService?.client?.close()
    }

    /**
     * Writes on the IO dispatcher; errors are dropped so a failed cache write does not block the
     * list update.
     */
    private suspend fun cacheOrders(list: MutableList<OrderBean.ListBean>) {
        try {
            withContext(Dispatchers.IO) {
                DataCleaner.cacheOrders(list)
            }
        } catch (ignore: Exception) {
        }
    }

}
