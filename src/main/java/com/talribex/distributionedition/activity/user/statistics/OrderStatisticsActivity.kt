/*
 * Hosts the order statistics screen, where a two-tab TabLayout switches a container between a
 * per-day fragment and a per-month fragment. Tapping the day tab while it is already selected
 * opens a date picker. The picked date is stored in selectedMillis and in the year, month and day
 * fields, and it relabels the tab. A callback registered under the day fragment's class name is
 * then handed an empty Bundle. The day fragment reads selectedMillis from this activity to build
 * its request, so the picker callback sets that field before anything else.
 */
package com.talribex.distributionedition.activity.user.statistics

import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import app.dialog.DatePickerDialog
import app.util.BundleCallback
import app.util.SavedStateStore
import app.util.dpToPxRounded
import app.util.getContextColor
import app.util.getViewColor
import com.google.android.material.tabs.TabLayout
import com.quadera.lib.activity.StaticActivity
import com.talribex.distributionedition.R
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 订单统计
 */
class OrderStatisticsActivity : StaticActivity() {

    override fun getActionBarTitle(): String {
        return "订单统计"
    }

    /**
     * Zero means unset, so the first read fills in the current year; later reads return that value
     * or the year last picked in the date picker.
     */
    private var year: Int = 0
        get() {
            if (field == 0) {
                field = Calendar.getInstance().get(Calendar.YEAR)
            }
            return field
        }

    /**
     * Calendar.MONTH counts from 0, hence the +1 here and in the picker callback: a Calendar month
     * of 2 becomes 3, and the tab label shows it without zero padding.
     */
    private var month: Int = 0
        get() {
            if (field == 0) {
                field = Calendar.getInstance().get(Calendar.MONTH) + 1
            }
            return field
        }

    private var day: Int = 0
        get() {
            if (field == 0) {
                field = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
            }
            return field
        }

    /**
     * Starts at the moment the activity is created, and only the date picker callback changes it;
     * StatisticsDayFragment formats it as the day to query.
     */
    var selectedMillis: Long = Date().time
        private set

    /**
     * Position 0 shows the day fragment and any other position shows the month fragment; each call
     * builds a fresh instance that replaces whatever R.id.UI_Fragment holds.
     */
    private fun showFragment(position: Int) {
        supportFragmentManager.beginTransaction().apply {
            if (position == 0) {
                replace(R.id.UI_Fragment, StatisticsDayFragment())
            } else {
                replace(R.id.UI_Fragment, StatisticsMouthFragment())
            }
        }.commitAllowingStateLoss()
    }

    /**
     * The trailing lambda sets up the dialog: selectable range and preselected date; the click
     * callback updates selectedMillis before it relabels the tab or notifies the day page.
     */
    private fun showDatePicker() {
        DatePickerDialog(this, doOnClickListener = { date, v ->
            selectedMillis = date.time

            val calendar = Calendar.getInstance().apply { time = date }
            year = calendar.get(Calendar.YEAR)
            month = calendar.get(Calendar.MONTH) + 1
            day = calendar.get(Calendar.DAY_OF_MONTH)

            (findViewById<TabLayout>(R.id.UI_Tab).getTabAt(0)!!.customView as TextView).let { tab ->
                tab.text = "${year}-${month}-${day}"
                // The calendar icon is kept only when the picked date is today; any other date
                // shows only the arrow.
                if (year == Calendar.getInstance().get(Calendar.YEAR) && month == Calendar.getInstance().get(Calendar.MONTH) + 1 && day == Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) {
                    tab.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.main_ic_order_statistics_tab_data, 0, R.mipmap.common_ic_arrow_bottom, 0)
                } else {
                    tab.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.common_ic_arrow_bottom, 0)
                }
            }

            // 通知日统计页面按新日期重新加载
            GlobalScope.launch {
                val bundle = Bundle()
                // The safe call means nothing happens if no callback is stored under the day
                // fragment's class name.
                val fragment = SavedStateStore.callbacks[StatisticsDayFragment::class.java.name] as BundleCallback?
                fragment?.restore(bundle)
            }
        }, typePage = booleanArrayOf(true, true, true, false, false, false)) {
            // 可选范围：一年前至今天
            Calendar.getInstance().apply {
                // The range runs from one year before now up to now, so later dates cannot be
                // picked.
                add(Calendar.YEAR, -1)
            }.let { start ->
                val end = Calendar.getInstance()
                setDateRange(start, end)
            }

            // Reopening the picker starts on the last chosen date rather than on today.
            setSelectedDate(Calendar.getInstance().apply { timeInMillis = selectedMillis })
        }
    }

    override fun getMainLayoutId(): Int = R.layout.activity_order_statistics

    override fun initContent() {
        findViewById<TabLayout>(R.id.UI_Tab).let { tab ->
            tab.addTab(tab.newTab().setCustomView(TextView(tab.context).apply {
                // Reading year, month and day here triggers their lazy fill, so the first label is
                // today's date.
                text = "${year}-${month}-${day}"
                textSize = 13f
                setTextColor(getViewColor(R.color.appTextPrimaryColor))
                layoutParams = ViewGroup.LayoutParams(-2, -2)
                setCompoundDrawablesWithIntrinsicBounds(R.mipmap.main_ic_order_statistics_tab_data, 0, R.mipmap.common_ic_arrow_bottom, 0)
                compoundDrawablePadding = 5.dpToPxRounded()
            }))
            tab.addTab(tab.newTab().setCustomView(TextView(tab.context).apply {
                text = "月订单"
                textSize = 13f
                setTextColor(getViewColor(R.color.appTextSecondaryColor2))
                layoutParams = ViewGroup.LayoutParams(-2, -2)
            }))
            // Reselecting the day tab is the only way to open the date picker; selecting a tab
            // recolours its label and swaps the fragment.
            tab.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab) {
                    if (findViewById<TabLayout>(R.id.UI_Tab).selectedTabPosition == 0) {
                        showDatePicker()
                    }
                }

                override fun onTabSelected(tab: TabLayout.Tab) {
                    (tab.customView as TextView).setTextColor(getContextColor(R.color.appTextPrimaryColor))
                    showFragment(findViewById<TabLayout>(R.id.UI_Tab).selectedTabPosition)
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                    (tab.customView as TextView).setTextColor(getContextColor(R.color.appTextSecondaryColor2))
                }
            })
        }

        // The listener was attached after the tabs were added, so the first tab's automatic
        // selection never reached onTabSelected; this call shows the initial fragment.
        showFragment(findViewById<TabLayout>(R.id.UI_Tab).selectedTabPosition)
    }
}
