/*
 * Shows the user's wallet: balance, withdrawable amount, deposit, and a list leading to withdrawal
 * records, transaction history and bank cards. First load, retry, state restore and
 * pull-to-refresh all run loadWalletInfo, which fetches the wallet, stores it in walletInfo and
 * fills the balance views. The withdraw button first asks for the bound bank card, then opens
 * either the withdraw screen or the bank card manager. The list, the balance views and the
 * withdraw flow all read walletInfo, so they rely on a load having succeeded first.
 */
package com.talribex.distributionedition.activity.user.wallet

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.formatDecimal
import app.util.parseColorHex
import com.quadera.lib.activity.DynamicActivity
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.user.wallet.bank.BankCardManagerActivity
import com.talribex.distributionedition.activity.user.wallet.transaction.TransactionRecordActivity
import com.talribex.distributionedition.activity.user.wallet.withdraw.WithDrawActivity
import com.talribex.distributionedition.activity.user.wallet.withdraw.WithDrawRecordActivity
import com.talribex.distributionedition.adapter.ViewHolder
import com.talribex.distributionedition.bean.WalletBean
import com.talribex.distributionedition.request.API
import kotlinx.coroutines.launch

class UserWalletActivity : DynamicActivity() {
    override fun getMainLayoutId(): Int {
        return R.layout.activity_user_wallet
    }

    override fun getActionBarTitle(): String {
        return "我的钱包"
    }

    /**
     * Gives the action bar and the status bar the same dark color, and switches the title and back
     * arrow to white versions.
     */
    override fun inflateActionBar(): View {
        return super.inflateActionBar()
            .also {
                val color = parseColorHex("#FF545F78")
                window.statusBarColor = color
                it.setBackgroundColor(color)
                it.findViewById<TextView>(R.id.UI_ActionBar_Title).setTextColor(Color.WHITE)
                val arrowLeft: ImageView = it.findViewById(R.id.UI_ActionBar_Back)
                arrowLeft.setImageResource(
                    R.drawable.ic_arrow_left
                )
            }
    }

    @JvmField
    var isLoaded = false
    /**
     * Row labels for the list. The array size sets the item count, and indexes 0, 1 and 2 map to
     * the click targets below.
     */
    private val keys by lazy {
        resources.getStringArray(R.array.user_wallet_keys)
    }

    override fun onContentReady() {
        findViewById<SmartRefreshLayout>(R.id.UI_Refresh)
            .also {
                it.setRefreshHeader(
                    ClassicsHeader(this).apply {
                        // -0x1 is 0xFFFFFFFF, opaque white, matching the white title.
                        setAccentColor(-0x1)
                    }
                )
            }
            .setOnRefreshListener {
                // Reloads on the activity's coroutine scope, then stops the refresh animation. The
                // nullable lookup lets the call pass if the view is no longer found after
                // suspending.
                launch {
                    loadWalletInfo()
                    findViewById<SmartRefreshLayout?>(R.id.UI_Refresh)?.finishRefresh()
                }
            }
        findViewById<TextView>(R.id.UI_WithDraw)
            .setOnClickListener(this)
        findViewById<RecyclerView>(R.id.UI_UserWallet_RecyclerView)
            .also {
                it.setLayoutManager(
                    LinearLayoutManager(
                        this
                    )
                )
                it.setAdapter(object :
                    RecyclerView.Adapter<ViewHolder>() {
                    override fun onCreateViewHolder(
                        parent: ViewGroup,
                        viewType: Int
                    ): ViewHolder {
                        return ViewHolder(
                            layoutInflater.inflate(R.layout.item_user_wallet_keyhole, parent, false)
                        )
                    }

                    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                        holder.rootView.findViewById<TextView>(R.id.UI_Key)
                            .text = keys[position]
                        // Only row 0 shows the pending-withdrawal text, and only when tAmount is
                        // above 0. For example, a tAmount of 0, or row 1, makes takeIf return
                        // null, and orEmpty turns that into an empty string.
                        holder.rootView.findViewById<TextView>(R.id.UI_Text)
                            .text = ("￥" + walletInfo.tAmount + "提现申请中")
                            .takeIf { walletInfo.tAmount > 0 && position == 0 }.orEmpty()
                        // The position is kept in the tag so each row's listener can pick its
                        // destination. Any index other than 0, 1 or 2 does nothing.
                        holder.rootView.tag = position
                        holder.rootView.setOnClickListener {
                            when (it.tag as Int) {
                                0 -> {
                                    // 提现记录
                                    startActivity(Intent(this@UserWalletActivity, WithDrawRecordActivity::class.java))
                                }
                                1 -> {
                                    // 流水
                                    startActivity(Intent(this@UserWalletActivity, TransactionRecordActivity::class.java))
                                }
                                2 -> {
                                    // 银行卡
                                    startActivity(Intent(this@UserWalletActivity, BankCardManagerActivity::class.java))
                                }
                            }
                        }
                    }

                    override fun getItemCount(): Int {
                        return keys.size
                    }
                })
            }
    }

    /**
     * Backed by the isLoaded field, so setting either one changes both.
     */
    override var isLightStatusBar: Boolean
        get() = isLoaded
        set(lightStatusBar) {
            isLoaded = lightStatusBar
        }

    /**
     * Assigned only in loadWalletInfo when the response carries data. Because it is lateinit,
     * reading it before then throws.
     */
    private lateinit var walletInfo: WalletBean

    fun openWithdraw() {
        launch {
            // An OK response with bank data opens the withdraw screen, passing that data as the
            // "data" extra and walletInfo.amount as "maxAmount". A failed response or missing data
            // sends the user to the bank card manager instead.
            API.getBank(true)
                .takeIf { it.isOk && it.data != null }
                ?.run {
                    val intent = Intent(this@UserWalletActivity, WithDrawActivity::class.java)
                    intent.putExtra("data", data as Parcelable)
                    intent.putExtra("maxAmount", walletInfo.amount)
                    startActivity(intent)
                }
                ?: run { startActivity(Intent(this@UserWalletActivity, BankCardManagerActivity::class.java)) }
        }
    }

    override suspend fun loadData() {
        loadWalletInfo()
    }

    private suspend fun loadWalletInfo() {
        // An OK response with data is stored, shows the content page and fills the balances. An OK
        // response without data shows the empty page, and a failed response shows the error page.
        API.getWalletInfo(false)
            .takeIf { it.isOk }
            ?.run {
                data?.also {
                    walletInfo = it
                    showContentPage()
                    showBalances()
                }
                    ?: showEmptyPage()
            }
            ?: showErrorPage()
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        // Compares the clicked view with the withdraw button, looked up again here. Other views
        // get only the base handling.
        when (v) {
            findViewById<TextView>(R.id.UI_WithDraw) -> openWithdraw() // 提现
        }
    }

    override suspend fun retryLoad() {
        loadData()
    }

    /**
     * Fetches the wallet again after restoring, rather than relying on saved values.
     */
    override suspend fun onRestoreState(bundle: Bundle) {
        super.onRestoreState(bundle)
        loadWalletInfo()
    }

    /**
     * Copies walletInfo into four text views. The deposit appears both in the tip sentence and in
     * its own field.
     */
    fun showBalances() {
        findViewById<TextView>(R.id.UI_EnsureBalanceTips)
            .text = "钱包里需保证有${walletInfo.deposit.formatDecimal()}元保证金"
        findViewById<TextView>(R.id.UI_Balance)
            .text = "${walletInfo.balance.formatDecimal()}"
        findViewById<TextView>(R.id.UI_WithDraw_Balance)
            .text = "${walletInfo.amount.formatDecimal()}"
        findViewById<TextView>(R.id.UI_Ensure_Balance)
            .text = "${walletInfo.deposit.formatDecimal()}"
    }
}
