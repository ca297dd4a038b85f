/*
 * Shows one delivery order: an OrderDetailBean is read from the fragment arguments in initView, or
 * from a restored bundle via onRestoreState and loadOrder, and is then kept in the shared order
 * property. bindOrderDetails fills the header views and ends by restarting the delivery countdown.
 * buildDetailRows refills detailRows, a list of label/value pairs that the inline RecyclerView
 * adapter renders and styles by label. The call buttons either open a confirm dialog for completed
 * orders or pass a "call" bundle to the callback stored under OrderMapFragment's class name. order
 * must be set before any binding method or onClick runs.
 */
package com.talribex.distributionedition.activity.order.detail

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialog.MessageDialog
import app.order.OrderStatusText
import app.util.SavedStateStore
import app.util.showToastFromFragment
import app.util.applyColorSpan
import app.util.callPhone
import app.util.formatDistanceCn
import app.util.formatDuration
import app.util.formatTimestamp
import app.util.getContextColor
import app.util.toHtmlText
import app.util.TimeUnit
import com.quadera.lib.activity.StaticFragment
import com.talribex.distributionedition.R
import com.talribex.distributionedition.adapter.ViewHolder
import com.talribex.distributionedition.bean.OrderDetailBean
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToLong

open class OrderDetailFragment : StaticFragment() {
    /**
     * Assigned only in initView or loadOrder; as a lateinit property, reading it before either has
     * assigned it throws instead of returning a default.
     */
    lateinit var order: OrderDetailBean
    override suspend fun onRestoreState(bundle: Bundle) {
        super.onRestoreState(bundle)
        // A restored bundle replaces the shown order and rebuilds every view and row from it.
        loadOrder(bundle)
    }
    private fun loadOrder(bundle: Bundle) {
        // A bundle without an "order" entry leaves the current order, views and rows untouched.
        val data = bundle.getParcelable<OrderDetailBean>("order") ?: return
        this.order = data
        bindOrderDetails()
        buildDetailRows()
        // detailRows is refilled in place, so the adapter must be told to redraw; the safe call
        // skips this when initView returned before any adapter was attached.
        requireView().findViewById<RecyclerView>(R.id.UI_BottomSheet_RecyclerView).adapter?.notifyDataSetChanged()
    }
    override fun getLayoutId(): Int {
        return R.layout.fragment_order_detail
    }

    override fun initView() {
        // Without an "order" argument this returns before the click listeners, layout manager and
        // adapter are set up.
        order = arguments?.getParcelable<OrderDetailBean>("order") ?: return
        bindOrderDetails()
        buildDetailRows()
        requireView().findViewById<ImageView>(R.id.UI_StartCall).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.UI_EndCall).setOnClickListener(this)
        requireView().findViewById<RecyclerView>(R.id.UI_BottomSheet_RecyclerView).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.UI_BottomSheet_RecyclerView).adapter =
            object :RecyclerView.Adapter<ViewHolder>(){
                override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                    // Reads the same detailRows list that getItemCount sizes, so rows must only
                    // change together with a notify call.
                    val data = detailRows[position]
                    // Both colours are reset on every bind because holders are recycled; a holder
                    // that last showed the reservation-time row would otherwise keep the warning
                    // colour.
                    holder.itemView.findViewById<TextView>(R.id.UI_Key).setTextColor(requireActivity().getContextColor(R.color.tx_sub))
                    holder.itemView.findViewById<TextView>(R.id.UI_Value).setTextColor(requireActivity().getContextColor(R.color.tx_sub))
                    holder.itemView.findViewById<TextView>(R.id.UI_Key).text = "${data.first}："
                    holder.itemView.findViewById<TextView>(R.id.UI_Value).text = data.second?.toHtmlText()
                    // Branches match on the label text, so these strings must stay identical to
                    // the labels added in buildDetailRows.
                    when(data.first){
                        "预计收入"->{
                            // The expected-income row is hidden for cancelled statuses; every
                            // other branch sets VISIBLE again so a recycled hidden holder
                            // reappears.
                            holder.itemView.findViewById<LinearLayout>(R.id.UI_Item).visibility =
                                if (order.order_state in OrderStatusText.cancelledStatuses) View.GONE else View.VISIBLE
                            holder.itemView.findViewById<TextView>(R.id.UI_CopyOrderCode).visibility =
                                View.GONE
                        }
                        "预约时间"->{
                            holder.itemView.findViewById<LinearLayout>(R.id.UI_Item).visibility =
                                View.VISIBLE
                            holder.itemView.findViewById<TextView>(R.id.UI_Key).setTextColor(
                                requireActivity().getContextColor(R.color.alert_waring)
                            )
                            holder.itemView.findViewById<TextView>(R.id.UI_Value).setTextColor(
                                requireActivity().getContextColor(R.color.alert_waring)
                            )
                            holder.itemView.findViewById<TextView>(R.id.UI_CopyOrderCode).visibility =
                                View.GONE
                        }
                        "订单编号"->{
                            holder.itemView.findViewById<LinearLayout>(R.id.UI_Item).visibility =
                                View.VISIBLE
                            holder.itemView.findViewById<TextView>(R.id.UI_CopyOrderCode).visibility =
                                View.VISIBLE
                            holder.itemView.findViewById<TextView>(R.id.UI_CopyOrderCode).text = "复制"
                            // The listener reads order when clicked, so it copies whatever
                            // order_code is current at that moment.
                            holder.itemView.findViewById<TextView>(R.id.UI_CopyOrderCode)
                                .setOnClickListener{ view ->
                                    val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                    val clip = ClipData.newPlainText("Label", order.order_code)
                                    clipboard.setPrimaryClip(clip)
                                    this@OrderDetailFragment.showToastFromFragment("复制成功")
                                }
                        }
                        else ->{
                            holder.itemView.findViewById<LinearLayout>(R.id.UI_Item).visibility =
                                View.VISIBLE
                            holder.itemView.findViewById<TextView>(R.id.UI_CopyOrderCode).visibility =
                                View.GONE
                        }
                    }
                }
                override fun onCreateViewHolder(
                    parent: ViewGroup,
                    viewType: Int
                ): ViewHolder {
                    // Every row inflates the same item layout; the adapter has a single view type.
                    return ViewHolder(
                        layoutInflater.inflate(
                            R.layout.view_history_order_item,
                            parent,false
                        )
                    )
                }
                override fun getItemCount(): Int = detailRows.size
            }
    }
    /**
     * Label/value pairs in display order; values may be null, and the adapter appends a full-width
     * colon to each label.
     */
    private val detailRows: ArrayList<Pair<String?, String?>> = ArrayList()
    /**
     * Row count depends on the order. With order_type 4, premium_id 0 and an empty pre_time, the
     * result is 5 rows: income, type, source, creation time and code. With every condition met, it
     * is 8 rows.
     */
    fun buildDetailRows() {
        // Clearing first keeps repeated calls, such as one from a restore, from duplicating rows.
        detailRows.clear()
        if (order.order_type != 4) {
            detailRows.add("配送距离" to order.distance.formatDistanceCn())
        }
        detailRows.add("预计收入" to "${order.collect_price}元")
        // The price-difference row only appears when premium_id is positive, and shows paid or
        // unpaid from premium_pay_status.
        if (order.premium_id > 0) {
            detailRows.add(
                "订单差价" to "${order.premium_price}元（${if (order.premium_pay_status) "已支付" else "未支付"}）"
            )
        }
        detailRows.add("订单类型" to order.order_typename)
        detailRows.add("订单来源" to order.order_sourcename)
        if (!order.pre_time.isNullOrEmpty()) {
            detailRows.add("预约时间" to order.pre_time)
        }
        // create_time is shown through formatTimestamp using the full date-time pattern.
        detailRows.add("下单时间" to order.create_time.formatTimestamp("yyyy-MM-dd HH:mm:ss"))
        detailRows.add("订单编号" to order.order_code)
    }


    /**
     * The left button uses DismissLeftButtonAction; the right button closes the dialog first and
     * then dials the given number through callPhone.
     */
    fun confirmCall(phone: String) {
        MessageDialog(requireContext())
            .setContent("是否拨打电话？", size = 16f)
            .setLeftButton(block = DismissLeftButtonAction)
            .setRightButton(block = { dismiss(); callPhone(context, phone) })
            .show()
    }
    override fun onClick(v: View?) {
        super.onClick(v)
        // Each branch compares v with a freshly looked-up view, so a click on any other view falls
        // through with no action.
        when(v){
            requireView().findViewById<ImageView>(R.id.UI_StartCall)->{
                // Completed orders ask for confirmation here. Other orders send type, phone and
                // prompt text to the callback registered under OrderMapFragment's name, and
                // nothing happens when no callback is registered.
                if (order.order_state in OrderStatusText.completedStatuses) {
                    confirmCall(order.source_phone)
                } else {
                    GlobalScope.launch {
                        val bundle = Bundle()
                        bundle.putString("type", "call")
                        bundle.putString("phone", order.source_phone)
                        bundle.putString("content", getString(R.string.order_start_call_prompt))
                        SavedStateStore.callbacks[OrderMapFragment::class.java.name]?.restore(bundle)
                    }
                }
            }
            requireView().findViewById<ImageView>(R.id.UI_EndCall)->{
                if (order.order_state in OrderStatusText.completedStatuses) {
                    confirmCall(order.target_phone)
                } else {
                    GlobalScope.launch {
                        val bundle = Bundle()
                        bundle.putString("type", "call")
                        bundle.putString("phone", order.target_phone)
                        bundle.putString("content", getString(R.string.order_end_call_prompt))
                        SavedStateStore.callbacks[OrderMapFragment::class.java.name]?.restore(bundle)
                    }
                }
            }
            // This listener is only attached for completed statuses in bindOrderDetails; the whole
            // order is passed as the "order" extra.
            requireView().findViewById<TextView>(R.id.UI_DeliveryDetail)->{
                val intent = Intent(requireContext(), OrderDeliveryDetailActivity::class.java).putExtra("order", order)
                startActivity(intent)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
    /**
     * Holds the running countdown loop so the next updateCountdown call can cancel it before
     * starting another.
     */
    private var countdownJob: Job? = null
    @SuppressLint("SetTextI18n")
    fun updateCountdown() {
        // A detached fragment has no context, so the method returns before touching any view.
        val context = context ?: return
        countdownJob?.cancel()
        if (order.hope_time == 0L) {
            // 无期望时间时隐藏倒计时
            requireView().findViewById<TextView>(R.id.UI_Time_Countdown).visibility = View.GONE
            return
        }
        requireView().findViewById<TextView>(R.id.UI_Time_Countdown).visibility = View.VISIBLE

        // hope_time 单位为秒
        val msLeft = order.hope_time * 1000 - System.currentTimeMillis()

        // An expected time already reached shows the timeout text at once, and no loop is started.
        if (msLeft <= 0) {
            requireView().findViewById<TextView>(R.id.UI_Time_Countdown).text = "配送要求：配送超时".applyColorSpan(context.getContextColor(R.color.colorAccent))
            return
        }

        // 倒计时结束后显示超时
        val onFinish: suspend () -> Unit = {
            requireView().findViewById<TextView>(R.id.UI_Time_Countdown).text = "配送要求：配送超时".applyColorSpan(context.getContextColor(R.color.colorAccent))
        }
        // target is 0 and total is positive here, so span equals total and only the total > target
        // branch below ever runs.
        val total = msLeft
        val target = 0L
        val interval = 1000L
        // Each call replaces the previous refresh loop. The loop runs until the time span has
        // passed, then shows the timeout text through onFinish.
        countdownJob = launch {
            val span = abs(total - target)
            if (span != 0L) {
                val start = System.currentTimeMillis()
                // end is an absolute wall-clock time; remaining is measured against it on each
                // pass.
                val end = span + start
                var remaining: Long
                do {
                    val elapsed = System.currentTimeMillis() - start
                    if (total < target) {
                        val time = ((total + elapsed) / 1000f).roundToLong()
                            .formatDuration("", ":", ":", null, unit = TimeUnit.Second)
                        requireView().findViewById<TextView>(R.id.UI_Time_Countdown).text = "配送要求：$time".applyColorSpan(context.getContextColor(R.color.colorAccent))
                    } else if (total > target) {
                        // With total 90 000 and elapsed 1 200, (88 800 / 1000) rounds to 89
                        // seconds, which formatDuration renders with ":" separators.
                        val time = ((total - elapsed) / 1000f).roundToLong()
                            .formatDuration("", ":", ":", null, unit = TimeUnit.Second)
                        requireView().findViewById<TextView>(R.id.UI_Time_Countdown).text = "配送要求：$time".applyColorSpan(context.getContextColor(R.color.colorAccent))
                    }
                    // Example: a remaining value of 88 800 gives 88 800 % 1000 = 800, so the next
                    // tick lands on a whole second of the remaining time. An exact multiple waits
                    // the full 1000 ms, and the loop exits once remaining is no longer positive.
                    remaining = end - System.currentTimeMillis()
                    // 等到下一个整间隔再刷新
                    delay((remaining % interval).takeIf { it != 0L } ?: interval)
                } while (remaining > 0)
            }
            // Runs after the loop ends, or immediately if span were 0, replacing the last
            // countdown text with the timeout text.
            onFinish()
        }
    }

    fun bindOrderDetails() {
        val context = context ?: return

        // Only order types 2 and 4 show the purchase name and estimated price; all other types
        // hide both views.
        if (order.order_type == 2 || order.order_type ==4) {
            requireView().findViewById<LinearLayout>(R.id.UI_BuyName_layout).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.UI_PrePrice).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.UI_BuyName).text = order.order_name.applyColorSpan(context.getContextColor(R.color.colorTextGray))
            requireView().findViewById<TextView>(R.id.UI_PrePrice).text = "预估价格：${order.pre_price}元".applyColorSpan(context.getContextColor(R.color.colorRed))
        } else {
            requireView().findViewById<LinearLayout>(R.id.UI_BuyName_layout).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.UI_PrePrice).visibility = View.GONE
        }

        requireView().findViewById<TextView>(R.id.UI_Weight).text = "类型重量：${order.goods}".applyColorSpan(context.getContextColor(R.color.colorTextGray))
        requireView().findViewById<TextView>(R.id.UI_Remark).text = order.note

        // Only order_type 4 with a blank source shows the nearby-purchase text; any other type
        // keeps the source, even when it is blank, followed by source_number.
        val startAddress = order.source.takeIf { it.isNotBlank() || order.order_type != 4 }
            ?.let { "$it${order.source_number}" } ?: "就近购买"
        requireView().findViewById<TextView>(R.id.UI_StartAddress).text = startAddress
        requireView().findViewById<TextView>(R.id.UI_EndAddress).text = "${order.target}${order.target_number}"
        requireView().findViewById<TextView>(R.id.UI_StartContact).text = "${order.source_person}  ${order.source_phone} "
        requireView().findViewById<TextView>(R.id.UI_EndContact).text = "${order.target_person}  ${order.target_phone} "

        // Non-completed orders use INVISIBLE rather than GONE, so the delivery-detail view keeps
        // its space but gets no click listener.
        if (order.order_state in OrderStatusText.completedStatuses) {
            requireView().findViewById<TextView>(R.id.UI_DeliveryDetail).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.UI_DeliveryDetail).setOnClickListener(this)
        } else {
            requireView().findViewById<TextView>(R.id.UI_DeliveryDetail).visibility = View.INVISIBLE
        }

        // 没有电话时隐藏拨号按钮
        if (order.source_phone.isNullOrEmpty()) {
            requireView().findViewById<ImageView>(R.id.UI_StartCall).visibility = View.INVISIBLE
        } else {
            requireView().findViewById<ImageView>(R.id.UI_StartCall).visibility = View.VISIBLE
        }
        if (order.target_phone.isNullOrEmpty()) {
            requireView().findViewById<ImageView>(R.id.UI_EndCall).visibility = View.INVISIBLE
        } else {
            requireView().findViewById<ImageView>(R.id.UI_EndCall).visibility = View.VISIBLE
        }

        // State 5 shows a fixed completed text in grey; every other state shows the require field
        // in the accent colour.
        if (order.order_state == 5) {
            requireView().findViewById<TextView>(R.id.UI_Time).text = "订单要求：已完成".applyColorSpan(context.getContextColor(R.color.colorTextGray))
        } else {
            requireView().findViewById<TextView>(R.id.UI_Time).text = "订单要求：${order.require}".applyColorSpan(context.getContextColor(R.color.colorAccent))
        }

        // Each bind restarts the countdown, so a restored order cancels the previous loop and
        // starts counting from its own hope_time.
        updateCountdown()
    }
}
