/*
 * Shows the delivery record of an order passed in the launching intent under "order": a status
 * line about lateness, a timeline of the order's stages and three durations between them.
 * initContent reads the order first. Then updateTimeline fills the shared timeline list and the
 * duration labels, and only after that is the RecyclerView adapter that reads the list attached.
 * Tapping the action bar's end view starts a coroutine that fetches a customer service number and
 * offers to dial it in a dialog.
 */
package com.talribex.distributionedition.activity.order.detail

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quadera.lib.activity.StaticActivity
import com.talribex.distributionedition.R
import com.talribex.distributionedition.bean.OrderDetailBean
import com.talribex.distributionedition.request.API
import app.dialog.MessageDialog
import java.util.Date
import kotlinx.coroutines.launch
import app.util.callPhone
import app.util.formatDate
import app.util.getContextColor
import app.util.minutesOf
import app.util.parseColorHex

class OrderDeliveryDetailActivity : StaticActivity() {

    /**
     * Rebuilt by updateTimeline and read by the adapter by position; after initContent it holds
     * four or five entries.
     */
    private val timeline = ArrayList<Pair<String, String>>() // first 为节点名称, second 为时间
    /**
     * Assigned in initContent; the status text and updateTimeline read it, so neither may run
     * before that assignment.
     */
    private lateinit var order: OrderDetailBean

    override fun onClick(v: View?) {
        super.onClick(v)
        // Only the action bar end view triggers the customer service lookup; other clicks get just
        // the base handling.
        if (v == findViewById<TextView>(R.id.UI_ActionBar_End)) {
            launch {
                callCustomerService()
            }
        }
    }

    override fun inflateActionBar(): View {
        val v = View.inflate(this, R.layout.actionbar_simple_text_center, null).apply {
            setBackgroundResource(R.color.theme)
            findViewById<TextView>(R.id.UI_ActionBar_End).setBackgroundResource(R.drawable.logo02)
            // Routes the end view's clicks to onClick above, which matches them by comparing
            // against this same view.
            findViewById<TextView>(R.id.UI_ActionBar_End).setOnClickListener(this@OrderDeliveryDetailActivity)
        }
        window.setStatusBarColor(getContextColor(R.color.theme))
        return v
    }

    override fun getMainLayoutId(): Int = R.layout.activity_order_delivery_detail

    override fun initContent() {
        // The !! throws if the intent carries no order under this key.
        order = intent.getParcelableExtra("order")!!
        val completeStatus = findViewById<TextView>(R.id.UI_CompleteStatus)
        if (order.is_timeout) {
            // Rounds the overrun up to whole minutes, so 61 seconds gives 61/60 ≈ 1.02, which
            // becomes 2 minutes, and 0 seconds gives 0.
            completeStatus.text = "很遗憾，配送超时${Math.ceil((order.timeout_second / 60f).toDouble()).toFloat().toInt()}分钟"
            completeStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_delivery_timeout, 0, 0, 0)
        } else {
            // Without a timeout, an order_state of 5 picks the first text and every other state
            // picks the automatic completion text.
            completeStatus.text = if (order.order_state == 5) "恭喜准时送达" else "订单自动完成"
            completeStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_delivery_finish, 0, 0, 0)
        }
        // Fills timeline before the adapter that reads it is attached.
        updateTimeline()
        findViewById<RecyclerView>(R.id.UI_DeliveryDetail_RecyclerView).apply {
            layoutManager = LinearLayoutManager(this@OrderDeliveryDetailActivity)
            adapter = object : RecyclerView.Adapter<com.talribex.distributionedition.adapter.ViewHolder>() {
                override fun onBindViewHolder(holder: com.talribex.distributionedition.adapter.ViewHolder, position: Int) {
                    val bean = timeline[position]
                    holder.itemView.apply {
                        findViewById<TextView>(R.id.UI_TimeLine_End).text = bean.first
                        findViewById<TextView>(R.id.UI_TimeLine_Start).text = bean.second
                        // The first row hides the line above its dot, and the last row hides the
                        // line below its ring and is coloured orange, so the rows join into one
                        // vertical line. Position 0 is tested first, and every branch sets all the
                        // views because holders are reused.
                        if (position == 0) {
                            findViewById<View>(R.id.UI_TimeLine_UpLine).visibility = View.INVISIBLE
                            findViewById<View>(R.id.UI_TimeLine_DownLine).visibility = View.VISIBLE
                            findViewById<ImageView>(R.id.UI_TimeLine_Center).setImageResource(R.drawable.ic_dot)
                            findViewById<TextView>(R.id.UI_TimeLine_Start).setTextColor(parseColorHex("#FFB8B8B8"))
                            findViewById<TextView>(R.id.UI_TimeLine_End).setTextColor(parseColorHex("#FFB8B8B8"))
                        } else if (position == timeline.size - 1) {
                            findViewById<View>(R.id.UI_TimeLine_UpLine).visibility = View.VISIBLE
                            findViewById<View>(R.id.UI_TimeLine_DownLine).visibility = View.INVISIBLE
                            findViewById<ImageView>(R.id.UI_TimeLine_Center).setImageResource(R.drawable.ic_ring)
                            findViewById<TextView>(R.id.UI_TimeLine_Start).setTextColor(getContextColor(R.color.orange))
                            findViewById<TextView>(R.id.UI_TimeLine_End).setTextColor(getContextColor(R.color.orange))
                        } else {
                            findViewById<View>(R.id.UI_TimeLine_UpLine).visibility = View.VISIBLE
                            findViewById<View>(R.id.UI_TimeLine_DownLine).visibility = View.VISIBLE
                            findViewById<ImageView>(R.id.UI_TimeLine_Center).setImageResource(R.drawable.ic_dot)
                            findViewById<TextView>(R.id.UI_TimeLine_Start).setTextColor(parseColorHex("#FFB8B8B8"))
                            findViewById<TextView>(R.id.UI_TimeLine_End).setTextColor(parseColorHex("#FFB8B8B8"))
                        }
                    }
                }

                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): com.talribex.distributionedition.adapter.ViewHolder {
                    return com.talribex.distributionedition.adapter.ViewHolder(layoutInflater.inflate(R.layout.item_delivered_timeline, parent, false))
                }

                override fun getItemCount(): Int = timeline.size

            }
        }
    }

    private fun updateTimeline() {
        // Stored times are seconds and are scaled to milliseconds, so 1,700 becomes 1,700,000.
        // Receive time is always shown; the other times become null when they are zero or negative
        // and then display as an empty string.
        val receiveDate = Date(order.receive_time.times(1000))
        val arriveDate = if (order.arrive_time > 0) Date(order.arrive_time.times(1000)) else null
        val pickupDate = if (order.pickup_time > 0) Date(order.pickup_time.times(1000)) else null
        val deliveryDate = if (order.delivery_time > 0) Date(order.delivery_time.times(1000)) else null
        val finishDate = if (order.finsh_time > 0) Date(order.finsh_time.times(1000)) else null
        timeline.clear()
        timeline.add("接单" to receiveDate.formatDate("MM-dd HH:mm"))
        timeline.add("就位" to (arriveDate?.formatDate("MM-dd HH:mm") ?: ""))
        timeline.add("取件" to (pickupDate?.formatDate("MM-dd HH:mm") ?: ""))
        timeline.add("送达" to (deliveryDate?.formatDate("MM-dd HH:mm") ?: ""))
        // The fifth stage is added only for order_state 6, so the orange last row is either the
        // delivery stage or this one.
        if (order.order_state == 6) timeline.add("完成" to (finishDate?.formatDate("MM-dd HH:mm") ?: ""))
        // 计算三个时间
        findViewById<TextView>(R.id.UI_TakeTime).text = if (arriveDate == null) "-" else "${(arriveDate.time - receiveDate.time).minutesOf()}分钟"
        // Each duration is the later stage minus the earlier one in milliseconds, and it shows a
        // dash when either stage is missing. For example, arrival at 1,000,000 ms and pickup at
        // 1,600,000 ms pass 600,000 to minutesOf.
        findViewById<TextView>(R.id.UI_WaitTime).text = if (pickupDate == null || arriveDate == null) "-" else "${(pickupDate.time - arriveDate.time).minutesOf()}分钟"
        findViewById<TextView>(R.id.UI_DeliveryTime).text = if (pickupDate == null || deliveryDate == null) "-" else "${(deliveryDate.time - pickupDate.time).minutesOf()}分钟"

    }

    private suspend fun callCustomerService() {
        // Returns without showing anything when the response has no data or no phone number;
        // otherwise the fetched number is both displayed and dialled.
        val customerPhone = API.getCustomerPhone(false).data?.customerPhone ?: return
        MessageDialog(this).setDialogTitle("客服热线")
            .setContent(customerPhone)
            .left {
                dismiss()
            }
            .right("拨打") {
                dismiss()
                callPhone(this@OrderDeliveryDetailActivity, customerPhone)
            }
            .show()
    }
}
