/*
 * Loads and shows order statistics for the single day chosen in OrderStatisticsActivity. Initial
 * load, retry and state restore all go through fetchStatistics, which sends the activity's
 * selectedMillis as a yyyyMMdd string. It then shows either the content page with five figures or
 * the error page.
 */
package com.talribex.distributionedition.activity.user.statistics

import android.os.Bundle
import android.widget.TextView
import app.util.formatDecimal
import app.util.formatTimestamp
import com.quadera.lib.activity.DynamicFragment
import com.talribex.distributionedition.R
import com.talribex.distributionedition.bean.StatisticsBean
import com.talribex.distributionedition.request.API

class StatisticsDayFragment : DynamicFragment() {

    override fun getMainLayoutId(): Int = R.layout.fragment_statistics_day

    /**
     * The cast runs on every read, so the fragment must be attached to an OrderStatisticsActivity
     * or the cast throws.
     */
    private val orderActivity: OrderStatisticsActivity
        get() {
            return activity as OrderStatisticsActivity
        }

    override suspend fun loadContent() {
        fetchStatistics()
    }

    override fun onPageShown() {
    }

    override suspend fun retryLoad() {
        fetchStatistics()
    }

    private suspend fun fetchStatistics() {
        val time = orderActivity.selectedMillis.formatTimestamp("yyyyMMdd")
        val resp = API.getStatisticsDay(time, false)
        // A successful response is assumed to carry data; the !! below throws if it does not.
        if (resp.isOk) {
            showContentPage()

            // 展示数据
            showStatistics(resp.data!!)
        } else {
            showErrorPage()
        }
    }

    private fun showStatistics(bean: StatisticsBean) {
        requireView().findViewById<TextView>(R.id.UI_TotalIncome).text = bean.totalIncome.formatDecimal()
        requireView().findViewById<TextView>(R.id.UI_OrderIncome).text = bean.orderIncome.formatDecimal()
        requireView().findViewById<TextView>(R.id.UI_RewardIncome).text = bean.rewardIncome.formatDecimal()
        requireView().findViewById<TextView>(R.id.UI_CompleteCount).text = bean.finishCount
        requireView().findViewById<TextView>(R.id.UI_CancelCount).text = bean.cancelCount
    }

    /**
     * Reloads for the value selectedMillis holds now, so a newly picked date gets fetched.
     */
    override suspend fun onRestoreState(bundle: Bundle) {
        super.onRestoreState(bundle)

        fetchStatistics()
    }
}
