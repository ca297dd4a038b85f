/*
 * Shows one order, fetched by the order code from the launching intent, and refreshes it on load,
 * retry, resume and state restore through fetchOrder. A successful fetch stores the order, then
 * switchFragment puts a finished-order or a map fragment in mainContainer. Another screen, or an
 * already shown fragment, is reached through SavedStateStore: a Bundle is handed to the callback
 * registered under that class's full name. When a refetch finds the order state changed, an empty
 * bundle goes to the main activity's and order manager's callbacks. The action bar end button
 * stays hidden until an order has loaded.
 */
package com.talribex.distributionedition.activity.order.detail

import android.os.Bundle
import android.view.View
import com.quadera.lib.activity.DynamicActivity
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.main.MainActivity
import com.talribex.distributionedition.activity.order.manager.OrderManagerFragment
import com.talribex.distributionedition.bean.OrderDetailBean
import com.talribex.distributionedition.request.API
import app.dialog.MessageDialog
import kotlinx.android.synthetic.main.inflate_actionbar_customer.*
import kotlinx.android.synthetic.main.inflate_actionbar_customer.view.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.order.OrderStatusText
import app.util.callPhone
import app.util.SavedStateStore

/**
 * 订单详情页
 */
class OrderDetailActivity : DynamicActivity() {

    /**
     * Set only by a successful fetchOrder; switchFragment and onClick read it unchecked, so they
     * rely on a load having succeeded first.
     */
    lateinit var order: OrderDetailBean
    /**
     * Read once; if the extra is missing the value is null and the !! in fetchOrder throws, which
     * ends in the error page.
     */
    val orderCode by lazy {
        intent.getStringExtra("orderCode")
    }

    override fun getMainLayoutId() = R.layout.activity_order_detail
    override fun onContentReady() {}
    override suspend fun loadData() {
        fetchOrder()
    }

    private var translucentStatusBar = true

    override suspend fun retryLoad() {
        loadData()
    }

    fun switchFragment() {
        val target = order.order_state
        // Completed or cancelled orders get the finish fragment, an empty title and the customer
        // icon; any other state gets the map fragment with the menu icon. onClick repeats this
        // test, so the button's action matches its icon.
        val cls = when {
            OrderStatusText.completedStatuses.contains(target)
                    || OrderStatusText.cancelledStatuses.contains(target) -> {
                UI_ActionBar_Title.text = ""
                UI_ActionBar_End.setBackgroundResource(R.drawable.selector_customer)
                OrderFinishFragment::class.java
            }
            else -> {
                UI_ActionBar_Title.text = "订单详情"
                UI_ActionBar_End.setBackgroundResource(R.drawable.selector_menu)
                OrderMapFragment::class.java
            }
        }
        // The tag is the simple class name, but the callback key is the full name. An existing
        // fragment is kept and sent an "update" bundle carrying the new order; only when none is
        // found is a new one created with the order as an argument.
        supportFragmentManager.findFragmentByTag(cls.simpleName)?.also {
            GlobalScope.launch {
                val bundle = Bundle()
                bundle.putString("type", "update")
                bundle.putParcelable("order", order)
                SavedStateStore.callbacks[cls.name]?.restore(bundle)
            }
        } ?: run {
            // Allowing state loss lets a fetch that finishes after the state was saved still
            // commit without throwing.
            supportFragmentManager.beginTransaction()
                .replace(R.id.mainContainer, cls.newInstance().apply {
                    arguments = Bundle().apply {
                        putParcelable("order", order)
                    }
                }, cls.simpleName)
                .commitAllowingStateLoss()
        }
    }

    private suspend fun fetchOrder() {
        try {
            API.getOrderDetail(orderCode!!, false).run {
                // A failed result or missing data shows the error page and leaves any earlier
                // order in place.
                if (!isOk || data == null)
                    showErrorPage()
                else {
                    val newOrder = data as OrderDetailBean
                    // No notification on the first load; only a later fetch whose order_state
                    // differs from the stored one notifies the other screens.
                    if (::order.isInitialized) {
                        val state = order.order_state
                        val newState = newOrder.order_state
                        if (state != newState) {
                            GlobalScope.launch {
                                val bundle = Bundle()
                                val name = MainActivity::class.java.name
                                val listener = SavedStateStore.callbacks[name]
                                // If no listener is registered but the key is present, the bundle
                                // is kept in savedBundles for later.
                                if (listener != null) {
                                    listener.restore(bundle)
                                } else if (bundle != SavedStateStore.savedBundles[name]
                                    && SavedStateStore.callbacks.containsKey(name)) {
                                    // registered without a listener: store the bundle instead
                                    SavedStateStore.savedBundles[name] = bundle
                                }
                            }
                            GlobalScope.launch {
                                val bundle = Bundle()
                                val name = OrderManagerFragment::class.java.name
                                val listener = SavedStateStore.callbacks[name]
                                if (listener != null) {
                                    listener.restore(bundle)
                                } else if (bundle != SavedStateStore.savedBundles[name]
                                    && SavedStateStore.callbacks.containsKey(name)) {
                                    // registered without a listener: store the bundle instead
                                    SavedStateStore.savedBundles[name] = bundle
                                }
                            }
                        }
                    }
                    // Assigned before switchFragment, which reads the new state.
                    order = newOrder
                    showContentPage()
                    switchFragment()
                }
            }
        } catch (e: Exception) {
            showErrorPage()
        }
        // Runs after success and failure alike, so once any order has loaded the button stays
        // visible even if a later fetch fails.
        UI_ActionBar_End.setVisibility(if (::order.isInitialized) View.VISIBLE else View.GONE)
    }

    /**
     * Does nothing unless the call returns data with a phone number. Exceptions are not caught
     * here.
     */
    private suspend fun showCustomerDialog() {
        API.getCustomerPhone(false).run {
            data?.run {
                customerPhone?.also { phone ->
                    MessageDialog(this@OrderDetailActivity)
                        .setTitle("客服热线")
                        .setContent(phone)
                        .setLeftButton { dismiss() }
                        .setRightButton("拨打") {
                            dismiss()
                            callPhone(this@OrderDetailActivity, phone)
                        }.show()
                }
            }
        }
    }

    override val isTranslucentStatusBar get() = translucentStatusBar

    override fun onClick(v: View?) {
        super.onClick(v)
        if (v == UI_ActionBar_End) {
            val target = order.order_state
            if (OrderStatusText.completedStatuses.contains(target)
                || OrderStatusText.cancelledStatuses.contains(target)) {
                launch {
                    showCustomerDialog()
                }
            } else {
                // Other screens are told through the map fragment's callback with type "more".
                GlobalScope.launch {
                    val bundle = Bundle()
                    bundle.putString("type", "more")
                    val name = OrderMapFragment::class.java.name
                    val listener = SavedStateStore.callbacks[name]
                    if (listener != null) {
                        listener.restore(bundle)
                    } else if (bundle != SavedStateStore.savedBundles[name]
                        && SavedStateStore.callbacks.containsKey(name)) {
                        // registered without a listener: store the bundle instead
                        SavedStateStore.savedBundles[name] = bundle
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Content is only visible after a successful load, so this refetches on return but never
        // replaces the first load from loadData.
        if (isContentVisible()) {
            launch {
                fetchOrder()
            }
        }
    }

    override suspend fun onRestoreState(savedState: Bundle) {
        super.onRestoreState(savedState)
        // A missing "type" is treated as "update". Any other unknown type does nothing.
        when (savedState.getString("type", "update")) {
            "update" -> fetchOrder()
            "customer" -> showCustomerDialog()
        }
    }

    /**
     * The end button starts hidden and only fetchOrder makes it visible. Its clicks go to onClick.
     */
    override fun inflateActionBar(): View = View.inflate(this, R.layout.inflate_actionbar_customer, null).apply {
        fitsSystemWindows = true
        UI_ActionBar_End.run {
            setVisibility(View.GONE)
            setBackgroundResource(R.drawable.selector_menu)
            setOnClickListener(this@OrderDetailActivity)
        }
    }
}
