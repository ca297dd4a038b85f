/*
 * Shows a paged list of transactions, fetched through API.getTransactionList with a fixed type and
 * a changeable time filter. loadPage replaces the held TransactionBean with the first page and
 * picks the error, empty or content state. loadNextPage puts the items already held in front of
 * each new page, so the adapter always reads one growing list. Both report whether more pages
 * remain. onPageShown connects the refresh layout to this PageLoader and installs an adapter that
 * reads transactionBean each time it counts or binds rows.
 */
package com.talribex.distributionedition.activity.user.wallet.transaction

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.PageLoader
import app.util.dispatchLoad
import app.util.formatDecimal
import app.util.formatTimestamp
import app.util.setAutoPager
import com.quadera.lib.activity.DynamicFragment
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.talribex.distributionedition.R
import com.talribex.distributionedition.adapter.DividerItemDecoration
import com.talribex.distributionedition.adapter.ViewHolder
import com.talribex.distributionedition.bean.TransactionBean
import com.talribex.distributionedition.request.API
import com.scwang.smartrefresh.layout.api.RefreshLayout
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * 交易记录列表，按类型和时间筛选并分页加载
 */
class TransactionRecordFragment(private val type: Int = 0, private var time: String? = null) : DynamicFragment(), PageLoader {

    /**
     * Stores the filter that both loaders send. If the view is gone, getRefreshLayout gives null,
     * the safe call yields null rather than true, and a load is launched directly instead.
     */
    fun setDate(date: String) {
        this.time = date
        // A refresh restarts paging at page 1 and clears the previous month's "no more data"; a list
        // never shown yet gets a first load.
        if (getRefreshLayout()?.autoRefresh() != true) launch { dispatchLoad(this@TransactionRecordFragment) }
    }

    /**
     * Assigned only by loadPage and loadNextPage; the adapter reads it for count and binding.
     */
    private lateinit var transactionBean: TransactionBean

    override fun getRefreshLayout(): RefreshLayout? = view?.
        findViewById<SmartRefreshLayout>(R.id.UI_Refresh)

    /**
     * A null or empty page returns false and leaves the held list and adapter unchanged.
     */
    override suspend fun loadNextPage(page: Int): Boolean {
        val bean = API.getTransactionList(page, pageSize, type, time, showLoadingBar = false).data
        return if (null == bean || bean.list.isEmpty()) {
            false
        }else {
            // Reads transactionBean, so loadPage must have assigned it first.
            bean.list.addAll(0, transactionBean.list)
            transactionBean = bean
            requireView().findViewById<RecyclerView>(R.id.UI_Recycler).adapter?.notifyDataSetChanged()
            // More pages remain while fewer items are held than the server's count. With count 40
            // and pageSize 15: after page 2, 30 < 40 gives true; page 3 brings 10 more, 40 < 40
            // gives false.
            bean.list.size < bean.count
        }
    }

    /**
     * An empty first page shows the empty state and returns false without replacing
     * transactionBean, so rows from an earlier filter stay in the adapter.
     */
    override suspend fun loadPage(page: Int): Boolean {
        val bean = API.getTransactionList(page, pageSize, type, time, showLoadingBar = false).data
        if (null == bean) {
            showErrorPage()
            return false
        }
        if (bean.list.isEmpty()) {
            showEmptyPage()
            return false
        }
        showContentPage()
        transactionBean = bean
        // Unlike loadNextPage, this uses the safe view call, so a load that finishes after the
        // view is destroyed just skips the notify.
        view?.findViewById<RecyclerView>(R.id.UI_Recycler)?.adapter?.notifyDataSetChanged()
        return bean.list.size < bean.count
    }

    override suspend fun retryLoad() {
        // Retrying keeps the date filter, so the reload shows the month in the header.
        dispatchLoad(this)
    }

    override fun getMainLayoutId(): Int = R.layout.fragment_transaction_record

    override suspend fun loadContent() {
        dispatchLoad(this)
    }

    val timestamp = 0L
    /**
     * Sent as the page size on every request, for first and later pages alike.
     */
    private var pageSize = 15
    override fun onPageShown() {
        requireView().findViewById<SmartRefreshLayout>(R.id.UI_Refresh).setAutoPager(this, this)
        requireView().findViewById<RecyclerView>(R.id.UI_Recycler).apply {
            layoutManager = LinearLayoutManager(this@TransactionRecordFragment.context)
            addItemDecoration(DividerItemDecoration())
            adapter = object : RecyclerView.Adapter<ViewHolder>() {
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
                    return ViewHolder(layoutInflater.inflate(R.layout.view_transaction_item, parent, false))
                }

                override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                    val item = transactionBean.list[position]
                    holder.rootView.findViewById<TextView>(R.id.UI_Name).text = item.remark
                    holder.rootView.findViewById<TextView>(R.id.UI_Time).text = item.createTime.formatTimestamp("yyyy-MM-dd HH:mm")
                    holder.rootView.findViewById<TextView>(R.id.UI_Amount).apply {
                        // Only the exact string "income" gets a plus. abs drops the server's sign,
                        // so the symbol alone decides it: totalFee -12.5 with feeType "income"
                        // shows "+" and the formatted 12.5.
                        val incomeType = item.feeType == "income"
                        val symbol = if (incomeType) {"+"}else{"-"}
                        text = symbol + abs(item.totalFee).formatDecimal()
                    }
                    holder.rootView.findViewById<ImageView>(R.id.UI_Arrow).visibility = View.VISIBLE
                    // Opens the detail screen with the row's id under the "transactionCode" extra.
                    holder.rootView.setOnClickListener { startActivity(Intent(this@TransactionRecordFragment.context, TransactionDetailActivity::class.java).apply {
                        putExtra("transactionCode", item.id)
                    }) }
                }

                // Reads the current bean each call, so after loadNextPage swaps the bean the count
                // covers the merged list.
                override fun getItemCount(): Int = transactionBean.list.size
            }
        }
    }
}
