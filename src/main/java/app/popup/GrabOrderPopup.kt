/*
 * Shows a full-screen floating popup offering one order to grab. The popup is tagged with the
 * order's id so it can later be dismissed by that same tag. show stores the order and inflates the
 * layout; onViewInflated then wires the detail and map panes, fills in the fee and requirement
 * text, attaches the click handlers and starts the countdown. The shared orderDetail, timer and
 * cached panes tie these steps together, and closePopup and the timer's finish both dismiss by
 * orderDetail's id, so show must run before either. Pressing grab stops the countdown, calls the
 * take-order API, shows a result hint for timeoutMillis, then closes the popup and broadcasts a
 * refresh event.
 */
package app.popup

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.CountDownTimer
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import event.EventType
import event.BusEvent

import com.flyco.tablayout.SegmentTabLayout
import com.flyco.tablayout.listener.OnTabSelectListener
import com.talribex.distributionedition.App
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.grab.GrabDetailsView
import com.talribex.distributionedition.activity.grab.GrabMapView
import com.talribex.distributionedition.activity.order.detail.OrderDetailActivity
import com.talribex.distributionedition.bean.OrderDetailBean
import com.talribex.distributionedition.request.API

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus

import anim.DefaultAnimator
import enums.ShowPattern
import floatwindow.PopupBuilder

class GrabOrderPopup {

    /**
     * Set by show and read by every later step; the !! reads assume show has already run.
     */
    private var orderDetail: OrderDetailBean? = null
    /**
     * Holds at most one running countdown, so it can be cancelled on close or when the grab
     * starts.
     */
    private var countDownTimer: CountDownTimer? = null
    private var detailFragment: GrabDetailsView? = null
    private var mapFragment: GrabMapView? = null
    private val tabTitles = arrayOf("订单详情", "订单地图")

    /**
     * Milliseconds the success or failure hint stays visible before the popup closes.
     */
    private val timeoutMillis = 1800L

    // 开始十秒倒计时
    private fun startCountdown(view: View) {
        // Cancelling any earlier timer first keeps two timers from ticking the same button label.
        countDownTimer?.cancel()
        countDownTimer = GrabCountdownTimer(view, this)
        countDownTimer?.start()
    }

    fun closePopup() {
        // Cancelling before dismissing keeps the timer's onFinish from issuing a second dismiss
        // after the popup is gone.
        countDownTimer?.cancel()
        // Uses the same order_id that show passed to setTag, so it removes this popup.
        PopupBuilder.dismiss(orderDetail!!.order_id)
    }

    // 显示弹窗
    fun show(mContext: Context, bean: OrderDetailBean) {
        orderDetail =bean
        // The window is built on the application context, while mContext is kept for the map pane
        // and for starting the detail screen.
        PopupBuilder.with(App.getInstance()).setLayout(R.layout.popup_grab_order) { view ->
                onViewInflated(mContext,view)
            }
            .setShowPattern(ShowPattern.ALL_TIME).setTag(bean.order_id)
            .setDragEnable(false).hasEditText(false)
            .setGravity(Gravity.CENTER)
            .setLayoutChangedGravity(Gravity.CENTER).setMatchParent(true, true).setAnimator(DefaultAnimator()).registerCallback { }.show()
    }

    private fun onViewInflated(mContext: Context, view: View) {
        // 初始化 fragment
        setupFragments(mContext,view)
        // 订单数据的展示（支付和费用，需求）
        bindOrderInfo(mContext,view)
        // 点击事件（关闭，抢单）
        bindClickListeners(mContext,view)
        // 开始倒计时
        startCountdown(view)

    }

    //订单数据的展示（支付和费用，需求）
    private fun bindOrderInfo(mContext: Context, view: View) {
        // A pay value of 1 selects the designated icon; any other value, including null, selects
        // the cheaper one.
        view.findViewById<ImageView>(R.id.UI_PremiumPrice).setImageResource(
            if (orderDetail?.pay == 1) R.drawable.tubiao_designated
            else R.drawable.tubiao_cheaper
        )

        view.findViewById<TextView>(R.id.UI_GrabHintIncome).text = "${App.getInstance().resources.getString(R.string.str_delivery_fee)}${orderDetail?.price}"

        // Requirement text longer than five characters gets a 24-pixel size span over its full
        // length; here require must be non-null and order_id must parse as an Int.
        if (orderDetail?.require!!.length > 5) {
            val str = SpannableString(orderDetail?.require)
            str.setSpan(AbsoluteSizeSpan(24), 0, orderDetail?.require!!.length,Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            // Even order ids are also bolded: order_id "12" gives 12 % 2 = 0, so it is bold, while
            // "7" is not.
            if ((orderDetail?.order_id!!.toInt() % 2) == 0) {
                str.setSpan(StyleSpan(Typeface.BOLD), 0, orderDetail?.require!!.length,Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            }
            view.findViewById<TextView>(R.id.UI_GrabHintTime).text = str
        } else {
            view.findViewById<TextView>(R.id.UI_GrabHintTime).text = orderDetail?.require
        }
    }

    private fun bindClickListeners(mContext: Context, view: View) {
        view.findViewById<ImageView>(R.id.UI_Grab_Close).setOnClickListener { closePopup() }
        view.findViewById<ConstraintLayout>(R.id.UI_Grab_View_Close).setOnClickListener { closePopup() }
        view.findViewById<TextView>(R.id.UI_Ignore).setOnClickListener { closePopup() }
        // 拦截抢单区域的点击，不关闭弹窗
        view.findViewById<LinearLayout>(R.id.UI_Grab_View_NO_Close).setOnClickListener { this }

        // Picking a tab switches which of the two panes is visible.
        view.findViewById<SegmentTabLayout>(R.id.UI_Grab_Tab).setOnTabSelectListener(GrabTabListener(view))
        view.findViewById<TextView>(R.id.UI_GrabOrders).setOnClickListener {
            // One request per popup: the button stays off until the popup closes.
            if (!it.isEnabled) return@setOnClickListener
            // Disabling before the coroutine launches means a fast second tap hits the guard above
            // and sends no second request.
            it.isEnabled = false
            // 使用协程执行抢单逻辑
            CoroutineScope(Dispatchers.Main).launch {
                view.findViewById<TextView>(R.id.UI_GrabOrders).text = "抢单中...."
                // Stopping the countdown keeps it from overwriting the in-progress label or
                // dismissing the popup while the request is pending.
                countDownTimer?.cancel()
                val response =  API.takeOrder(orderDetail!!.order_code, true)
                // A null response takes the same failure branch as a response that is not ok.
                if (response?.isOk != true) {
                    // 切换到提示视图
                    view.findViewById<LinearLayout>(R.id.UI_Grab_View_NO_Close).visibility = View.GONE
                    view.findViewById<LinearLayout>(R.id.UI_Hint).visibility = View.VISIBLE
                    view.findViewById<ImageView>(R.id.UI_Hint_Img).setImageResource(R.drawable.icon_failure)
                    view.findViewById<TextView>(R.id.UI_Hint_text).text = response?.message.toString()
                    delay(timeoutMillis) // 1.8 秒
                    // 执行关闭弹窗操作
                    closePopup()
                    // The refresh event is posted after closing on both outcomes, so listeners
                    // hear about every grab attempt.
                    EventBus.getDefault().post(BusEvent(EventType.REFRESH_POP_ORDER))
                }else{
                    // 切换到提示视图
                    view.findViewById<LinearLayout>(R.id.UI_Grab_View_NO_Close).visibility = View.GONE
                    view.findViewById<LinearLayout>(R.id.UI_Hint).visibility = View.VISIBLE
                    view.findViewById<ImageView>(R.id.UI_Hint_Img).setImageResource(R.drawable.icon_success)
                    view.findViewById<TextView>(R.id.UI_Hint_text).text = "抢单成功"
                    delay(timeoutMillis) // 1.8 秒
                    // 执行跳转和关闭操作
                    closePopup()
                    EventBus.getDefault().post(BusEvent(EventType.REFRESH_POP_ORDER))
                    val mainIntent = Intent(mContext, OrderDetailActivity::class.java).apply {
                        // The new-task flag lets this start work when mContext is not an Activity.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    mainIntent.putExtra("orderCode", orderDetail!!.order_code)
                    mContext.startActivity(mainIntent)
                }
            }
        }
    }

    private fun setupFragments(mContext: Context,view: View) {
        // The two titles become tab positions 0 and 1, which GrabTabListener switches on.
        view.findViewById<SegmentTabLayout>(R.id.UI_Grab_Tab).setTabData(tabTitles)
        // 先移除之前添加的视图
        view.findViewById<RelativeLayout>(R.id.UI_Grab_Orders_Details_View).removeAllViews()
        view.findViewById<RelativeLayout>(R.id.UI_Grab_Orders_Map_View).removeAllViews()
        // 添加订单详情 Fragment
        if (detailFragment == null) {
            detailFragment = GrabDetailsView(App.getInstance(), orderDetail!!,view.findViewById<RelativeLayout>(R.id.UI_Grab_Orders_Details_View))
        }
        view.findViewById<RelativeLayout>(R.id.UI_Grab_Orders_Details_View).addView(detailFragment?.getView())

        // 添加地图 Fragment
        if (mapFragment == null) {
            // The map pane reports distance through DistanceListener, which writes it into the
            // distance label.
            mapFragment = GrabMapView(mContext, orderDetail!!, DistanceListener(view), )
        }
        view.findViewById<RelativeLayout>(R.id.UI_Grab_Orders_Map_View).addView(mapFragment?.getView())
    }


    // 倒计时监听器
    private class GrabCountdownTimer(private val view: View, private val popup: GrabOrderPopup) : CountDownTimer(10300, 1000) {

        override fun onTick(millisUntilFinished: Long) {
            // Integer division floors the remaining time, so about 10300 ms shows 10 and 999 ms
            // shows 0.
            val secondsRemaining = millisUntilFinished / 1000
            view.findViewById<TextView>(R.id.UI_GrabOrders).text = "抢单（$secondsRemaining）"
        }

        override fun onFinish() {
            // Dismisses the window only; no refresh event is posted on timeout.
            PopupBuilder.dismiss(popup.orderDetail!!.order_id)
        }
    }

    // Tab 切换监听器
    private class GrabTabListener(private val view: View) : OnTabSelectListener {
        override fun onTabSelect(position: Int) {
            // Positions other than 0 and 1 leave both panes as they are.
            when (position) {
                0 -> {
                    view.findViewById<RelativeLayout>(R.id.UI_Grab_Orders_Details_View).visibility = View.VISIBLE
                    view.findViewById<RelativeLayout>(R.id.UI_Grab_Orders_Map_View).visibility = View.GONE
                }
                1 -> {
                    view.findViewById<RelativeLayout>(R.id.UI_Grab_Orders_Details_View).visibility = View.GONE
                    view.findViewById<RelativeLayout>(R.id.UI_Grab_Orders_Map_View).visibility = View.VISIBLE
                }
            }
        }

        override fun onTabReselect(position: Int) {
            // Tab 重复选中时的处理（这里留空，表示无需操作）
        }
    }

    // 距离回调接口
    private class DistanceListener(private val view: View) : GrabMapView.DistanceCallback {
        override fun onSuccess(distance: String) {
            // Shows the distance string exactly as the map pane passes it.
            view.findViewById<TextView>(R.id.UI_GrabHintDistance).text = distance
        }
    }

}
