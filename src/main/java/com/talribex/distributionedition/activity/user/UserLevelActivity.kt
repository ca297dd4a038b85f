/*
 * Shows a paged list of point records, each a remark, a formatted time and a signed amount.
 * Loading goes through dispatchLoad, and the refresh layout gets this activity as its PageLoader,
 * so its paging flows through loadPage for the first page and loadNextPage for later ones. Both
 * page methods fetch from API.ratingRecord, replace ratingRecordBean and notify the adapter, which
 * reads that field for its count and rows. Each returns whether more records remain on the server.
 */
package com.talribex.distributionedition.activity.user

import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quadera.lib.activity.DynamicActivity
import com.talribex.distributionedition.R
import com.talribex.distributionedition.adapter.DividerItemDecoration
import com.talribex.distributionedition.adapter.ViewHolder
import com.talribex.distributionedition.bean.RatingRecordBean
import com.talribex.distributionedition.request.API
import com.scwang.smartrefresh.layout.api.RefreshLayout
import kotlinx.android.synthetic.main.user_activity_rating.*
import kotlinx.android.synthetic.main.user_item_rating.view.*
import app.util.PageLoader
import app.util.dispatchLoad
import app.util.formatTimestamp
import app.util.getViewColor
import app.util.setAutoPager
import kotlin.math.abs

class UserLevelActivity : DynamicActivity(), PageLoader {
    override fun getMainLayoutId(): Int {
        return R.layout.user_activity_rating
    }

    /**
     * Holds every record shown so far. loadPage replaces it with the first page, and loadNextPage
     * replaces it with a merged copy.
     */
    private lateinit var ratingRecordBean: RatingRecordBean
    /**
     * Number of records asked for in each request. Together with the server's count, it decides
     * when paging stops.
     */
    private var pageSize = 15

    override suspend fun loadData() {
        dispatchLoad(this)
    }

    override fun onContentReady() {
        // Passes this activity to the refresh layout as both context and PageLoader, tying pull
        // and load-more to the page methods below.
        UI_Refresh.setAutoPager(this, this)
        UI_Recycler.layoutManager = LinearLayoutManager(this@UserLevelActivity)
        UI_Recycler.addItemDecoration(DividerItemDecoration())
        UI_Recycler.adapter = object : RecyclerView.Adapter<ViewHolder>() {
            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                val item = ratingRecordBean.list[position]
                with(holder.rootView) {
                    UI_Name.text = item.remark
                    UI_Time.text =
                        item.createTime.formatTimestamp("yyyy-MM-dd HH:mm:ss")

                    // inoutType 1 shows as a gain in green with a plus sign. Any other value shows
                    // with a minus sign in the accent color. abs strips the stored sign, so point
                    // -5 shows as -5分, not --5分.
                    if (item.inoutType == 1) {
                        UI_Amount.text = "+${abs(item.point)}分"
                        UI_Name.setTextColor(
                            this@with.getViewColor(
                                R.color.color_43c46f
                            )
                        )
                    } else {
                        UI_Amount.text = "-${abs(item.point)}分"
                        UI_Name.setTextColor(
                            this@with.getViewColor(
                                R.color.colorAccent
                            )
                        )
                    }

                }
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
                return ViewHolder(layoutInflater.inflate(R.layout.user_item_rating, parent, false))
            }

            override fun getItemCount(): Int {
                return ratingRecordBean.list.size
            }
        }
    }

    override suspend fun retryLoad() = dispatchLoad(this)

    override fun getActionBarTitle(): String {
        return "积分明细"
    }

    override fun getRefreshLayout(): RefreshLayout? {
        return UI_Refresh
    }

    override suspend fun loadNextPage(page: Int): Boolean {
        val ret = API.ratingRecord(page, pageSize, false).data
        // A null body or an empty page leaves the shown list untouched and returns false, which
        // ends paging.
        ret?.let { data ->
            if (data.list.isNotEmpty()) {
                // keep the items already shown in front of the new page
                data.list.addAll(0, ratingRecordBean.list)
                ratingRecordBean = data
                UI_Recycler.adapter?.notifyDataSetChanged()
                // More remain while the merged size is below the server total: 30 of 42 gives
                // true, and 45 of 45 gives false.
                return data.list.size < data.count
            }
        }
        return false
    }

    override suspend fun loadPage(page: Int): Boolean {
        val ret = API.ratingRecord(page, pageSize, false).data
        ret?.let {
            // An empty first page shows the empty view. A null body shows the error view. Both
            // fall through to return false.
            if (it.list.isEmpty()) showEmptyPage()
            else {
                showContentPage()
                ratingRecordBean = it
                UI_Recycler?.adapter?.notifyDataSetChanged()
                return it.list.size < it.count
            }
        } ?: run {
            showErrorPage()
        }
        return false
    }

}
