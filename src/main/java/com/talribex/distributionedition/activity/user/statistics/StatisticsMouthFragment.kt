/*
 * Shows monthly statistics in a list whose last row is a footer that fetches a second page of six
 * months when tapped. loadContent fetches the first page into statisticsData, onPageShown installs
 * the adapter that reads it, and loadMore appends page two and refreshes the list. The page field
 * is shared state: the footer reads it to choose between the fetch prompt and the end label.
 */
package com.talribex.distributionedition.activity.user.statistics

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.util.formatDecimal
import app.util.getViewColor

import com.quadera.lib.activity.DynamicFragment
import com.talribex.distributionedition.R
import com.talribex.distributionedition.adapter.ViewHolder
import com.talribex.distributionedition.bean.StatisticsListBean
import com.talribex.distributionedition.request.API

import kotlinx.coroutines.launch

/**
 * 统计之月份Fragment
 */
class StatisticsMouthFragment : DynamicFragment() {
    private lateinit var recyclerView: RecyclerView
    /**
     * Every adapter method reads this, so binding before a successful loadContent throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var statisticsData: StatisticsListBean
    /**
     * Value 1 makes the footer show the fetch prompt, and value 2 makes it show the end label.
     */
    private var page: Int = 1
    private val pageSize = 6

    override fun createMainView(): View {
        recyclerView = RecyclerView(context!!)
        return recyclerView
    }

    override suspend fun loadContent() {
        // Resetting to 1 lets a reload or retry show the fetch prompt again.
        page = 1
        val bean = API.getStatisticsMonth(1, pageSize, false)
        if (bean.isOk) {
            statisticsData = bean.data!!
            showContentPage()
        } else showEmptyPage()
    }

    private suspend fun loadMore() {
        // A second tap before the first page-two request returns must not fetch it again.
        if (page == 2) return
        // Set before any request, so a failed or skipped fetch still switches the footer to the
        // end label and blocks further taps.
        page = 2
        // The second page is requested only when the server's total count is more than the rows
        // held. Two pages of 6 give the 12 months that the end label refers to.
        if (statisticsData.count > statisticsData.list.size) {
            val bean = API.getStatisticsMonth(page, pageSize, false)
            if (bean.isOk) {
                // Appends the new rows to the held ones, e.g. 6 held plus 6 fetched gives 12 rows,
                // moving the footer to position 12.
                statisticsData = statisticsData.copy(list = statisticsData.list + bean.data!!.list)
            }
        }
        // Runs even when nothing was fetched, so the footer rebinds with its page-2 label.
        recyclerView.adapter!!.notifyDataSetChanged()
    }

    override fun onPageShown() {
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = object : RecyclerView.Adapter<ViewHolder>() {
            // 0: 统计项, 1: 查看更多
            override fun getItemViewType(position: Int): Int {
                // With 6 rows, positions 0 to 5 are items and position 6 is the footer.
                return if (position < statisticsData.list.size) 0 else 1
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
                return if (viewType == 0) {
                    ViewHolder(LayoutInflater.from(context).inflate(R.layout.ui_statistics_view_item, parent, false))
                } else {
                    // 查看更多视图
                    ViewHolder(LayoutInflater.from(context).inflate(R.layout.ui_statistics_load_more_view_item, parent, false))
                }
            }

            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                if (holder.itemViewType == 0) {
                    val itemRootView = holder.rootView
                    val statisticsDataModel = statisticsData.list[position]
                    itemRootView.findViewById<TextView>(R.id.UI_Time).text = statisticsDataModel.monthTag
                    itemRootView.findViewById<TextView>(R.id.UI_TotalIncome).text = statisticsDataModel.totalIncome.formatDecimal()
                    itemRootView.findViewById<TextView>(R.id.UI_CompleteCount).text = statisticsDataModel.finishCount
                    itemRootView.findViewById<TextView>(R.id.UI_CancelCount).text = statisticsDataModel.cancelCount
                    itemRootView.findViewById<TextView>(R.id.UI_IncomeLabel).text = "订单收入: ${statisticsDataModel.orderIncome.formatDecimal()} / 奖励收入: ${statisticsDataModel.rewardIncome.formatDecimal()}"
                } else {
                    // 查看更多视图
                    val loadMoreView = holder.rootView.findViewById<TextView>(R.id.UI_Customer)

                    when (page) {
                        1 -> {
                            loadMoreView.text = "查看六个月前的订单"
                            loadMoreView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_more_order_down, 0)
                            loadMoreView.setTextColor(loadMoreView.getViewColor(R.color.blue))
                            // loadMore is suspend, so it is started in the fragment's coroutine
                            // scope through launch.
                            loadMoreView.setOnClickListener { launch { loadMore() } }
                        }
                        2 -> {
                            loadMoreView.text = "~ 仅展示近一年内订单 ~"
                            loadMoreView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                            loadMoreView.setTextColor(loadMoreView.getViewColor(R.color.gray))
                            // Removing the listener makes the end label inert.
                            loadMoreView.setOnClickListener(null)
                        }
                    }
                }
            }

            override fun getItemCount(): Int {
                // The extra slot is the footer, so an empty list still shows one row.
                return (statisticsData.list.size) + 1
            }
        }
    }

    override suspend fun retryLoad() {
        // A retry simply repeats the full first-page load, including the page reset.
        loadContent()
    }
}
