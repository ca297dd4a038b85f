/*
 * Shows a paged list of withdrawal records of one type, fetched with API.getWithdrawList, in a
 * RecyclerView. loadPage fetches a page and replaces withdrawBean. It picks the error, empty or
 * content page. loadNextPage prepends the records loaded so far to each later page. The adapter
 * reads withdrawBean on every count and bind, so a load must assign it before the list is laid
 * out. Both load methods return whether more records remain by comparing the loaded size with
 * data.count.
 */
package com.talribex.distributionedition.activity.user.wallet.withdraw

import android.content.Intent
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quadera.lib.activity.DynamicFragment
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.user.wallet.transaction.TransactionDetailActivity
import com.talribex.distributionedition.adapter.DividerItemDecoration
import com.talribex.distributionedition.adapter.ViewHolder
import com.talribex.distributionedition.bean.WithdrawBean
import com.talribex.distributionedition.request.API
import kotlinx.android.synthetic.main.fragment_withdraw_record.*
import kotlinx.android.synthetic.main.item_expenditure.view.*
import app.util.PageLoader
import app.util.dispatchLoad
import app.util.formatTimestamp
import app.util.getViewColor
import app.util.setAutoPager

/**
 * type is passed unchanged as the first argument of every getWithdrawList request and defaults to
 * 1.
 */
class WithDrawRecordFragment(private val type: Int = 1) : DynamicFragment(), PageLoader
{
    // Holds every record loaded so far; each successful load swaps in a new bean rather than
    // mutating this one's list.
    private lateinit var withdrawBean: WithdrawBean

    private var pageSize = 15

    // States whose name is shown in the accent colour
    val highlightStates = arrayListOf(0, 5, 6)

    override fun createMainLayout() = R.layout.fragment_withdraw_record

    override suspend fun loadContent()
    {
        dispatchLoad(this)
    }

    override fun onPageShown()
    {
        UI_Refresh.setAutoPager(this, this)
        UI_Recycler.layoutManager = LinearLayoutManager(context)
        UI_Recycler.addItemDecoration(DividerItemDecoration())
        // The adapter keeps no copy of the data, so reassigning withdrawBean followed by
        // notifyDataSetChanged is enough to refresh the rows.
        UI_Recycler.adapter = object : RecyclerView.Adapter<ViewHolder>()
        {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder
            {
                val v = layoutInflater.inflate(R.layout.item_expenditure, parent, false)
                return ViewHolder(v)
            }

            override fun getItemCount() = withdrawBean.list.size

            override fun onBindViewHolder(holder: ViewHolder, position: Int)
            {
                val item = withdrawBean.list[position]
                holder.rootView.apply {
                    UI_Name.text = item.stateStr
                    UI_Time.text = item.createTime.formatTimestamp("yyyy-MM-dd HH:mm")
                    UI_Amount.text = item.money
                    // Both branches set a colour because holders are recycled, and a row would
                    // otherwise keep the colour of the item it last showed.
                    if (highlightStates.contains(item.state))
                    {
                        UI_Name.setTextColor(getViewColor(R.color.colorAccent))
                    }
                    else
                    {
                        UI_Name.setTextColor(getViewColor(R.color.textColorLight))
                    }
                    // Tapping a row opens the transaction detail for that record's tid, flagged as
                    // coming from the withdraw list.
                    setOnClickListener {
                        Intent(this@WithDrawRecordFragment.context, TransactionDetailActivity::class.java).apply {
                            putExtra("transactionCode", item.tid)
                            putExtra("isFromWithdraw", true)
                        }.also {
                            startActivity(it)
                        }
                    }
                }
            }
        }
    }

    override suspend fun loadNextPage(page: Int): Boolean
    {
        val data = API.getWithdrawList(type, page, pageSize, false).data
        // A null or empty page leaves the current list as it is and ends paging by returning
        // false.
        if (data != null && data.list.isNotEmpty())
        {
            // Keep the items loaded so far in front of the new page
            data.list.addAll(0, withdrawBean.list)
            withdrawBean = data
            UI_Recycler.adapter?.notifyDataSetChanged()
            // Example: with a count of 40, the second page brings the list to 30 and returns true;
            // the third reaches 40 and returns false.
            return data.list.size < data.count
        }
        return false
    }

    override suspend fun loadPage(page: Int): Boolean
    {
        val data = API.getWithdrawList(type, page, pageSize, false).data
        // A null response shows the error page and an empty list shows the empty page; neither
        // assigns withdrawBean.
        if (data == null)
        {
            showErrorPage()
            return false
        }
        if (data.list.isEmpty())
        {
            showEmptyPage()
            return false
        }
        showContentPage()
        // A first-page load replaces everything, so a refresh drops pages appended earlier.
        withdrawBean = data
        UI_Recycler?.adapter?.notifyDataSetChanged()
        // Same rule as loadNextPage. With pageSize 15 and a count of 15, the first load already
        // returns false.
        return data.list.size < data.count
    }

    override fun getRefreshLayout(): RefreshLayout? = UI_Refresh

    // Retrying runs the same dispatch as the initial loadContent.
    override suspend fun retryLoad()
    {
        dispatchLoad(this)
    }
}
