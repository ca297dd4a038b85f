/*
 * Shows the detail of one wallet entry. loadData picks one of two API calls by the isFromWithdraw
 * intent flag, stores the result in detailBean, fills the details rows with buildDetailRows, then
 * calls showContentPage. onContentReady reads detailBean to set the title, the signed amount and,
 * for type 19, a coloured status, and binds details to a RecyclerView through an inline adapter.
 * detailBean and details are the shared state and are filled before the content page is shown;
 * every view access goes through getCachedView.
 */
package com.talribex.distributionedition.activity.user.wallet.transaction

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.formatTimestamp
import app.util.getContextColor
import com.quadera.lib.activity.DynamicActivity
import com.talribex.distributionedition.R
import com.talribex.distributionedition.adapter.ViewHolder
import com.talribex.distributionedition.bean.TransactionDetailBean
import com.talribex.distributionedition.request.API

class TransactionDetailActivity : DynamicActivity() {

    /**
     * Assigned only in the fetch methods on success, right before the rows are built and the
     * content page shown; reading it earlier throws.
     */
    private lateinit var detailBean: TransactionDetailBean

    /**
     * Read lazily from the intent; both fetch methods force it non-null with !!, so the launching
     * intent must carry this extra or the load throws.
     */
    private val transactionCode: String? by lazy { intent.getStringExtra("transactionCode") }

    private val isFromWithdraw: Boolean by lazy {
        intent.getBooleanExtra("isFromWithdraw", false)
    }

    /**
     * Ordered label/value rows bound by position in the adapter; values may be null when the bean
     * field is null.
     */
    private val details = ArrayList<Pair<String, String?>>()

    override fun getMainLayoutId() = R.layout.act_transaction_detail

    override suspend fun loadData() {
        if (isFromWithdraw) {
            fetchWithdrawDetail()
        } else {
            fetchTransactionDetail()
        }
    }

    override fun onContentReady() {
        val titleView = getCachedView(R.id.UI_ActionBar_Title) as TextView
        // An unmatched inoutType gives an empty title. A withdrawal detail always gets the 19
        // title, since fetchWithdrawDetail forces that type.
        titleView.text = when (detailBean.inoutType) {
            1, 3 -> "订单收入"
            19 -> "提现详情"
            26 -> "工资发放"
            7, 9 -> "处罚记录"
            20 -> "处罚记录"
            6, 8 -> "奖励记录"
            else -> ""
        }

        // 传过来的时候会被转换成这个，原始的类型不在了
        if (isFromWithdraw) {
            (getCachedView(R.id.UI_Balance) as TextView).text =
                "+${detailBean.money}"
        } else {
            (getCachedView(R.id.UI_Balance) as TextView).text =
                "${if (detailBean.feeType == "income") "+ " else ""}${detailBean.totalFee}"
        }

        // 提现状态处理
        if (detailBean.inoutType == 19) {
            (getCachedView(R.id.UI_Transaction_Status) as TextView).apply {
                // Only stateType 1, 2 and 3 set text and colour; any other value leaves the status
                // view as laid out.
                when (detailBean.stateType) {
                    1 -> {
                        text = "提现成功"
                        setTextColor(this@TransactionDetailActivity.getContextColor(R.color.color_43c46f))
                    }
                    2 -> {
                        text = "提现中"
                        setTextColor(this@TransactionDetailActivity.getContextColor(R.color.color_FFE025))
                    }
                    3 -> {
                        text = "提现失败"
                        setTextColor(this@TransactionDetailActivity.getContextColor(R.color.color_f52b2b))
                    }
                }
            }
        }

        val recycler = getCachedView(R.id.UI_Recycler) as RecyclerView
        recycler.layoutManager = LinearLayoutManager(this)

        // The adapter reads details when binding, so the rows must be built before this runs; for
        // an order-income entry (type 1 or 3) getItemCount returns 5.
        recycler.adapter = object : RecyclerView.Adapter<ViewHolder>() {
            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                val (key, value) = details[position]
                holder.rootView.findViewById<TextView>(R.id.UI_Key).text = key
                holder.rootView.findViewById<TextView>(R.id.UI_Value).text = value
                // The failure-reason value is recoloured only when stateType is 3; that row exists
                // only for withdrawals with a non-empty reason.
                if (detailBean.stateType == 3 && key == "失败原因") holder.rootView.findViewById<TextView>(R.id.UI_Value)
                    .setTextColor(this@TransactionDetailActivity.getContextColor(R.color.colorAccent))
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
                val view = layoutInflater.inflate(R.layout.item_simple_transaction, parent, false)
                return ViewHolder(view)
            }

            override fun getItemCount() = details.size

        }
    }

    /**
     * Retrying takes the same branch as the first load, since isFromWithdraw comes from the same
     * intent.
     */
    override suspend fun retryLoad() {
        loadData()
    }

    // -----------------------------------------------------------------
    // 缓存视图获取
    // -----------------------------------------------------------------

    private val viewCache = mutableMapOf<Int, View>()

    /**
     * Returns the cached view if present, else looks it up and caches only a non-null result, so a
     * missing id is searched again on each call.
     */
    fun getCachedView(vId: Int): View? {
        return viewCache[vId] ?: findViewById<View>(vId)?.also { viewCache[vId] = it }
    }

    // -----------------------------------------------------------------
    // 数据处理
    // -----------------------------------------------------------------

    private fun buildDetailRows() {
        // Cleared first so a retry rebuilds the rows instead of appending a second copy.
        details.clear()
        // Row sets follow the same type groups as the title; any other type leaves details empty
        // and the list shows no rows.
        when (detailBean.inoutType) {
            1, 3 ->{ // 订单收入
                details.add("类型" to detailBean.typeStr)
                details.add("总金额" to "${detailBean.amount}元")
                details.add("提成比例" to "${detailBean.helperRate}%")
                details.add("收入时间" to detailBean.createTime.formatTimestamp("yyyy-MM-dd HH:mm:ss"))
                details.add("订单编号" to detailBean.orderCode)
            }
            26 -> { // 工资发放
                details.add("类型" to detailBean.typeStr)
                details.add("发放原因" to detailBean.remark) // 描述
                details.add("发放时间" to detailBean.createTime.formatTimestamp("yyyy-MM-dd HH:mm:ss"))
                details.add("发放编号" to detailBean.code)
            }
            19 -> { // 提现
                details.add("姓名" to detailBean.username)
                details.add("银行" to detailBean.bankName)
                details.add("银行卡号" to detailBean.accounts)
                details.add("申请时间" to detailBean.createTime.formatTimestamp("yyyy-MM-dd HH:mm:ss"))
                details.add("提现编号" to detailBean.code) //这个流水号，
                // The failure-reason row is added only when reason is non-null and non-empty.
                if(!detailBean.reason.isNullOrEmpty()) details.add("失败原因" to detailBean.reason)
            }
            7,9,20 -> { // 处罚记录
                details.add("类型" to detailBean.typeStr)
                details.add("处罚原因" to detailBean.remark) //描述
                details.add("处罚时间" to detailBean.createTime.formatTimestamp("yyyy-MM-dd HH:mm:ss"))
                // Type 7 shows the order code and uses code as the after-sales number; types 9 and
                // 20 show code alone as the penalty number.
                if (detailBean.inoutType == 7){
                    details.add("订单编号" to detailBean.orderCode)
                    details.add("售后编号" to detailBean.code) //这个流水号
                }else{
                    details.add("处罚编号" to detailBean.code) //这个流水号
                }
            }
            6, 8 -> { // 奖励记录
                details.add("类型" to detailBean.typeStr)
                details.add("奖励原因" to detailBean.remark) // 描述
                details.add("奖励时间" to detailBean.createTime.formatTimestamp("yyyy-MM-dd HH:mm:ss"))
                // Type 6 shows the order code plus code as the after-sales number; type 8 shows
                // code alone as the reward number.
                if (detailBean.inoutType == 6){
                    details.add("订单编号" to detailBean.orderCode)
                    details.add("售后编号" to detailBean.code) //这个流水号
                }else{
                    details.add("奖励编号" to detailBean.code) //这个流水号
                }
            }
        }

    }

    // -----------------------------------------------------------------
    // 网络请求
    // -----------------------------------------------------------------

    private suspend fun fetchTransactionDetail() {
        val response = API.getTransactionDetail(transactionCode!!, false)
        // Content is shown only for an OK response with data; an OK response with null data shows
        // the empty page, anything else the error page.
        if (response.isOk() && response.data != null) {
            detailBean = response.data
            buildDetailRows()
            showContentPage()
        } else {
            if (response.isOk) showEmptyPage() else showErrorPage()
        }
    }

    private suspend fun fetchWithdrawDetail() {
        val response = API.getWithdrawDetail(transactionCode!!, false)
        if (response.isOk() && response.data != null) {
            detailBean = response.data
            // Forcing type 19 routes the title, the status colouring and buildDetailRows into the
            // withdrawal branch for this response.
            detailBean.inoutType = 19
            buildDetailRows()
            showContentPage()
        } else {
            if (response.isOk) showEmptyPage() else showErrorPage()
        }
    }
}
