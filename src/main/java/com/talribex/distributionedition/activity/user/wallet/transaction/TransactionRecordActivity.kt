/*
 * Shows income and expense records, filtered by a record type picked with tabs and by a year-month
 * picked from an action-bar date picker. Each tab selection builds a new TransactionRecordFragment
 * from the type and a "year-month" string, then swaps it into the container. The picker does not
 * build a new fragment; it calls setDate on the current one. year and month are filled from the
 * current date the first time they are read and are overwritten by the picker, so later tab
 * switches keep the chosen month. showDatePicker reads recordFragment, which is first set by
 * showRecordFragment(0) in initContent.
 */
package com.talribex.distributionedition.activity.user.wallet.transaction

import android.graphics.Color
import android.view.View
import android.widget.TextView
import app.dialog.DatePickerDialog
import com.google.android.material.tabs.TabLayout
import com.quadera.lib.activity.StaticActivity
import com.talribex.distributionedition.R
import app.listener.OnDateSelectListener
import java.util.Calendar

class TransactionRecordActivity : StaticActivity() {

    /**
     * This reference is replaced on every tab change and is the fragment that receives date
     * changes from the picker.
     */
    private lateinit var recordFragment: TransactionRecordFragment

    /**
     * A value of 0 means not yet set. month is kept 1-based, from 1 to 12.
     */
    private var year = 0
    private var month = 0

    override fun getActionBarTitle(): String {
        return "收支记录"
    }

    override fun getMainLayoutId(): Int {
        return R.layout.activity_transaction_main
    }

    override fun initContent() {
        findViewById<TabLayout>(R.id.UI_Tab).apply {
            addTab(
                newTab().apply {
                    setText("全部")
                }
            )
            addTab(
                newTab().apply {
                    setText("订单")
                }
            )
            addTab(
                newTab().apply {
                    setText("奖励")
                }
            )
            addTab(
                newTab().apply {
                    setText("处罚")
                }
            )
            addTab(
                newTab().apply {
                    setText("提现")
                }
            )
            // The tabs are added before this listener, so the automatic selection of the first tab
            // does not trigger it.
            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab?) {

                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }

                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // Reads the position from the TabLayout instead of from the tab argument.
                    showRecordFragment((findViewById<TabLayout>(R.id.UI_Tab)).selectedTabPosition)
                }
            })
        }
        // Loads the initial all-records page, because the listener never fired for the first tab.
        showRecordFragment(0)
    }

    private fun showRecordFragment(position: Int) {
        // Tab position maps to the record type; anything else means all records
        val type = when (position) {
            1 -> 1
            2 -> 2
            3 -> 3
            4 -> 4
            else -> 0
        }

        // The month is not zero-padded, so month 3 gives "-3" and not "-03".
        recordFragment = TransactionRecordFragment(type, "${getYear()}-${getMonth()}")
        supportFragmentManager.beginTransaction()
            .replace(R.id.UI_Container, recordFragment)
            .commitAllowingStateLoss()
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        // The click on the date label in the action bar is found by comparing it against the view
        // looked up by id.
        if (v == findViewById<TextView>(R.id.UI_ActionBar_End)) {
            showDatePicker()
        }
    }

    override fun inflateActionBar(): View {
        return View.inflate(this, R.layout.activity_action_bar_end, null).apply {
            setBackgroundColor(Color.WHITE)
            findViewById<TextView>(R.id.UI_ActionBar_End).apply {
                // The label is built from the same cached year and month that are used for the
                // fragment's date string.
                text = "${getYear()}年${getMonth()}月"
                setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.ic_calendar,
                    0
                )
                setBackgroundResource(R.drawable.drawable_action_bar_search)
                setOnClickListener(this@TransactionRecordActivity)
            }
        }
    }

    private fun getYear(): Int {
        if (year == 0) {
            // The year is read once and then cached until the picker changes it.
            year = Calendar.getInstance()[Calendar.YEAR]
        }
        return year
    }

    private fun getMonth(): Int {
        if (month == 0) {
            // Calendar.MONTH counts from 0, so one is added; January gives 0 + 1 = 1.
            month = Calendar.getInstance()[Calendar.MONTH] + 1
        }
        return month
    }

    private fun showDatePicker() {
        val startDate = Calendar.getInstance().apply {
            // The earliest date the picker offers comes from the current fragment's timestamp,
            // which is wrapped in java.sql.Date.
            time = java.sql.Date(recordFragment.timestamp)
        }
        // The latest date offered is the current moment.
        val endDate = Calendar.getInstance()
        DatePickerDialog(
            this,
            OnDateSelectListener { date, _ ->
                val calendar = Calendar.getInstance().apply {
                    time = date
                }
                // These values are stored so that getYear and getMonth, and so later tab switches,
                // return the picked month.
                year = calendar[Calendar.YEAR]
                month = calendar[Calendar.MONTH] + 1
                findViewById<TextView>(R.id.UI_ActionBar_End).text =
                    "${getYear()}年${getMonth()}月"
                // The existing fragment gets the new date and keeps its type; no new fragment is
                // made.
                recordFragment.setDate("${getYear()}-${getMonth()}")
            }
        ) {
            // The range and the max date both end now, so a future month cannot be picked. The
            // selected date below turns the 1-based month back into a 0-based one, so month 3
            // becomes 2, and it uses day 1.
            setDateRange(startDate, endDate)
            setMaxDate(endDate)
            // The picker opens on the month shown in the action bar.
            setSelectedDate(Calendar.getInstance().apply { set(getYear(), getMonth() - 1, 1) })
        }
    }
}
