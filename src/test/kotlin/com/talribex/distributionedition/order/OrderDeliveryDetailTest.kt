/*
 * Builds the delivery-detail screen from the server's HZ1007 order. orderJson is serialised with
 * gson and read back as OrderDetailBean, giving the bean the app would parse. The bean goes in as
 * the order extra. The test checks the lateness summary, the three step durations, the five
 * timeline labels and the hotline call.
 */
package com.talribex.distributionedition.order

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.order.detail.OrderDeliveryDetailActivity
import com.talribex.distributionedition.bean.OrderDetailBean
import com.talribex.distributionedition.waitUntil
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.gson
import stubs.server.orderJson

@RunWith(RobolectricTestRunner::class)
class OrderDeliveryDetailTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { Backend.server }
    }

    @Test
    fun completedLateOrderShowsFiveStepsTheMinutesAndTheTimeout() {
        // Called for its effect before the screen opens; its return value is not used here.
        newRider()
        // HZ1007: taken, arrived and picked up 10 minutes apart, delivered 40 minutes later, 10 minutes late.
        val order = gson.fromJson(gson.toJson(orderJson(Backend.server.state.order("HZ1007")!!, 0.0, 0.0)), OrderDetailBean::class.java)
        // The bean travels as a Parcelable extra, as another screen would pass it.
        val intent = Intent(RuntimeEnvironment.getApplication(), OrderDeliveryDetailActivity::class.java).putExtra("order", order)
        val act = Robolectric.buildActivity(OrderDeliveryDetailActivity::class.java, intent).setup().get()
        fun text(id: Int) = act.findViewById<TextView>(id).text.toString()
        // Matches the comment above: 10 minutes each for taking and waiting, 40 minutes for
        // delivery, and 10 minutes late.
        assertEquals("很遗憾，配送超时10分钟", text(R.id.UI_CompleteStatus))
        assertEquals(listOf("10分钟", "10分钟", "40分钟"), listOf(text(R.id.UI_TakeTime), text(R.id.UI_WaitTime), text(R.id.UI_DeliveryTime)))
        val rows = act.findViewById<RecyclerView>(R.id.UI_DeliveryDetail_RecyclerView)
        // A RecyclerView creates no children until it is measured and laid out. The 1000×3000 box
        // is tall enough for all five steps to appear in childCount.
        rows.measure(0, 0); rows.layout(0, 0, 1000, 3000)
        assertEquals(listOf("接单", "就位", "取件", "送达", "完成"),
            (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.UI_TimeLine_End).text.toString() })

        // The action-bar end button opens a hotline dialog; its right button must start a tel:
        // intent with the hotline number.
        act.findViewById<View>(R.id.UI_ActionBar_End).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.UI_DialogRightBtn).performClick()
        assertEquals("tel:400-000-1234", shadowOf(act).nextStartedActivity.dataString)
    }
}
