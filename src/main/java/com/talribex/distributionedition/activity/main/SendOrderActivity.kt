/*
 * Shows an offered dispatch order, read from the launching intent, as a full-width bottom dialog
 * with its price, addresses, distances and tags. initContent fills the views and wires Refuse and
 * Accept to API calls that close the screen. It also starts a countdown coroutine that relabels
 * the Accept button each second and closes the screen when time runs out. Back presses are
 * ignored, so only these paths finish it.
 */
package com.talribex.distributionedition.activity.main

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.amap.api.maps.AMapUtils
import com.amap.api.maps.model.LatLng
import com.quadera.lib.activity.StaticActivity
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.order.detail.OrderDetailActivity
import com.talribex.distributionedition.bean.SendOrderBean
import com.talribex.distributionedition.request.API

import app.location.LocationTracker
import app.util.dpToPxRounded
import app.util.formatDistanceCn
import app.util.formatDecimal
import app.util.getViewColor

import kotlin.math.abs
import kotlin.math.roundToLong

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SendOrderActivity : StaticActivity() {
    override fun showActionBar(): Boolean = false
    /**
     * Ignoring back leaves the buttons and the countdown as the only ways to close the screen.
     */
    override fun onBackPressed() = Unit

    /**
     * The intent must carry a SendOrderBean under "data", or the !! throws on first access.
     */
    private val orderBean by lazy { intent.getParcelableExtra<SendOrderBean>("data")!! }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Before super.onCreate runs, the window becomes a transparent, full-width, content-height
        // sheet with a slide-up animation.
        window?.apply {
            setGravity(Gravity.CENTER)
            decorView.setPadding(0, 0, 0, 0)
            decorView.background = null
            attributes.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.WRAP_CONTENT
                windowAnimations = R.style.DialogWindowAnimSlideUp
                horizontalMargin = 0F
                verticalMargin = 0F
            }
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        super.onCreate(savedInstanceState)
    }

    override fun getMainLayoutId() = R.layout.layout_send_order

    override fun initContent() {
        // Straight-line distance in metres from the last known location to the pickup point. A
        // last location must exist, and the result is stored on the bean for the distance label
        // below.
        orderBean.startDistance = AMapUtils.calculateLineDistance(
            LocationTracker.getLastLocation()!!,
            LatLng(orderBean.sourceLat, orderBean.sourceLng)
        )

        val premiumDrawable = if (orderBean.pay == 1) R.drawable.bg_premiumfree else R.drawable.bg_premiumprice
        findViewById<TextView>(R.id.UI_Time).text = orderBean.require
        findViewById<ImageView>(R.id.UI_PremiumPrice).setImageResource(premiumDrawable)
        // The larger size covers the last three characters, which are the decimals only when
        // formatDecimal yields two places; for example, a formatted "12.50" enlarges ".50".
        findViewById<TextView>(R.id.UI_Price).text = SpannableStringBuilder(resources.getString(R.string.RMB) + orderBean.price.formatDecimal()).apply {
            setSpan(AbsoluteSizeSpan(17.dpToPxRounded()), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) //设置货币字体大小
            setSpan(AbsoluteSizeSpan(22.dpToPxRounded()), length - 3, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) //设置角分字体大小
        }

        if(orderBean.premiumId > 0) {
            findViewById<TextView>(R.id.UI_RaisePrice).visibility = View.VISIBLE
            findViewById<TextView>(R.id.UI_RaisePrice).text = "含加价${orderBean.premiumPrice}元"
        } else {
            findViewById<TextView>(R.id.UI_RaisePrice).visibility = View.GONE
        }

        findViewById<TextView>(R.id.UI_OrderType).text = orderBean.orderTypename
        // A blank pickup address on an order of type 4 is replaced by a nearby-purchase
        // placeholder.
        findViewById<TextView>(R.id.UI_StartAddress).text = if(orderBean.source.isBlank() && orderBean.orderType == 4) "就近购买" else orderBean.source
        findViewById<TextView>(R.id.UI_EndAddress).text = orderBean.target
        findViewById<TextView>(R.id.UI_StartDistance).text = orderBean.startDistance.formatDistanceCn()
        findViewById<TextView>(R.id.UI_EndDistance).text = orderBean.distance.formatDistanceCn()
        findViewById<TextView>(R.id.UI_Remark).text = "备注：" + (orderBean.note ?: "")
        findViewById<TextView>(R.id.UI_OrderCode).text = "订单编号：" + orderBean.orderCode

        findViewById<LinearLayout>(R.id.UI_OrderTag).apply {
            // The layout's tag remembers the list it last rendered, so the chips are rebuilt only
            // when the order's tags are not equal to it.
            if(tag != orderBean.tag) {
                tag = orderBean.tag
                removeAllViews()
                orderBean.tag.forEach {
                    addView(TextView(this@SendOrderActivity).apply {
                        setBackgroundResource(R.drawable.bg_radus5_eee)
                        text = it
                        textSize = 14F
                        setPadding(10.dpToPxRounded(), 3.dpToPxRounded(), 10.dpToPxRounded(), 3.dpToPxRounded())
                        setTextColor(getViewColor(R.color.color_646464))
                        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                            marginStart = 5.dpToPxRounded()
                        }

                    })
                }
            }
        }

        findViewById<TextView>(R.id.UI_Refuse).setOnClickListener { _ ->
            launch {
                // The refusal result is not checked, and the screen closes either way.
                API.sendOrderRefuse(orderBean.dispatchId, true)
                finish()
            }
        }
        findViewById<TextView>(R.id.UI_Accept).setOnClickListener { _ ->
            launch {
                API.sendOrderAccept(orderBean.dispatchId, true).run {
                    // Order detail opens only when the accept call succeeds, while finish runs for
                    // any response.
                    if(isOk()) startActivity(Intent(this@SendOrderActivity, OrderDetailActivity::class.java).apply {
                        putExtra("orderCode", orderBean.orderCode)
                    })
                    finish()
                }
            }
        }

        // countdown is in seconds. Its sign only picks the formula below, and both signs show the
        // magnitude counting down: -10 and 10 both start near 10s.
        val countdownMillis = orderBean.countdown * 1000L

        // 倒计时，结束后关闭页面
        launch {
            // A zero countdown skips the loop and finishes at once.
            val duration = abs(countdownMillis)
            if (duration != 0L) {
                val start = System.currentTimeMillis()
                val deadline = duration + start
                do {
                    val elapsed = System.currentTimeMillis() - start
                    when {
                        countdownMillis < 0 -> {
                            val left = (countdownMillis + elapsed).div(1000F).roundToLong()
                            findViewById<TextView>(R.id.UI_Accept).text = getString(R.string.ConfirmOrder) + "(${abs(left)}s)"
                        }
                        countdownMillis > 0 -> {
                            val left = (countdownMillis - elapsed).div(1000F).roundToLong()
                            findViewById<TextView>(R.id.UI_Accept).text = getString(R.string.ConfirmOrder) + "(${left}s)"
                        }
                    }
                    val left = deadline - System.currentTimeMillis()
                    // Sleeps to the next whole second of remaining time: with 9350 ms left it
                    // sleeps 350 ms, then 1000 ms per tick. The while tests the left value read
                    // before the sleep, so one more pass showing 0s runs after the deadline.
                    delay((left % 1000L).let { if (it != 0L) it else 1000L })
                } while (left > 0L)
            }

            // Runs once the deadline has passed and closes the screen even if neither button was
            // pressed.
            finish()
        }
    }
}
