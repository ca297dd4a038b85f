/*
 * Shows the user's profile, wallet and order figures fetched with API.userCenter, and links to
 * related screens. loadData, retryLoad and the pull-to-refresh listener all go through
 * loadUserInfo. loadUserInfo picks the content, empty or error page and, on success, stores the
 * result in userInfoBean and binds it to the views. onRestart calls autoRefresh, so returning here
 * reloads the same way. Every click target is routed to onClick, which opens the matching screen.
 */
package com.talribex.distributionedition.activity.user

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.quadera.lib.activity.DynamicActivity
import com.quadera.lib.activity.WebViewActivity
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.user.setting.SettingActivity
import com.talribex.distributionedition.activity.user.statistics.OrderStatisticsActivity
import com.talribex.distributionedition.activity.user.wallet.ComplainWebViewActivity
import com.talribex.distributionedition.activity.user.wallet.UserWalletActivity
import com.talribex.distributionedition.bean.UserInfoBean
import com.talribex.distributionedition.request.API
import com.talribex.distributionedition.request.URL
import kotlinx.coroutines.launch
import app.util.getContextColor

class UserInfoActivity : DynamicActivity() {

    /**
     * Assigned only in loadUserInfo on an ok, non-null response; bindUserInfo and the settings
     * click read it, so both rely on such a load having happened.
     */
    lateinit var userInfoBean: UserInfoBean

    override suspend fun loadData() {
        loadUserInfo()
    }

    override fun getMainLayoutId(): Int = R.layout.layout_user

    /**
     * Sets up the refresh header and listener, and registers this activity as the click listener
     * for the nine targets handled in onClick.
     */
    override fun onContentReady() {
        val refreshLayout = findViewById<SmartRefreshLayout>(R.id.UI_Refresh)
        refreshLayout.setRefreshHeader(ClassicsHeader(this))
        // Pull to refresh: reload the user info, then end the refresh animation
        refreshLayout.setOnRefreshListener {
            // The unqualified launch runs on the activity's own coroutine scope, so the load
            // finishes before the refresh animation is stopped.
            launch {
                loadUserInfo()
                // The layout is looked up again rather than captured, and the safe call skips
                // finishing when no view is found.
                val layout = findViewById<SmartRefreshLayout>(R.id.UI_Refresh)
                layout?.finishRefresh()
            }
        }

        findViewById<LinearLayout>(R.id.UI_User_Wallet).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.UI_User_OrderStatistics).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.UI_UserSkill).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.UI_UserGuide).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.UI_SystemCheck).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.UI_Level).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.UI_Join).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.UI_Complain).setOnClickListener(this)
        findViewById<TextView>(R.id.UI_ActionBar_End).setOnClickListener(this)
    }

    /**
     * A retry repeats the whole initial load, so loadUserInfo also resets the page state.
     */
    override suspend fun retryLoad() {
        loadData()
    }

    fun bindUserInfo() {
        // Loads the avatar circle-cropped; if the icon fails, the error request shows the bundled
        // default head icon, also circle-cropped, in the same view.
        Glide.with(this).load(userInfoBean.icon).error(Glide.with(findViewById<AppCompatImageView>(R.id.UI_UserIcon)).load(R.drawable.ic_head_icon).circleCrop()).circleCrop().into(findViewById<AppCompatImageView>(R.id.UI_UserIcon))
        //是否处于注销状态
        val cancel: String = if (userInfoBean.ischeck == 3) "【注销中】" else ""
        // The marker is appended only when ischeck equals 3; with any other value, such as 1, the
        // name is shown unchanged.
        findViewById<TextView>(R.id.UI_UserName).text = "${userInfoBean.name}$cancel"
        findViewById<TextView>(R.id.UI_UserCode).text = "工号：${userInfoBean.id}"
        findViewById<TextView>(R.id.UI_UserLevel).text = userInfoBean.lvName
        findViewById<TextView>(R.id.UI_UserScore).text = "${userInfoBean.point}积分"

        // Wallet
        findViewById<TextView>(R.id.UI_Wallet_Deposit).text = "${userInfoBean.moneyDeposit}"
        findViewById<TextView>(R.id.UI_Wallet_Income_Mouth).text = "${userInfoBean.moneyMonthIncome}"
        findViewById<TextView>(R.id.UI_Wallet_Income_Yesterday).text = "${userInfoBean.moneyYdayIncome}"

        // Order
        findViewById<TextView>(R.id.UI_Order_Mouth).text = "${userInfoBean.orderMonthFinish}"
        findViewById<TextView>(R.id.UI_Order_Today).text = "${userInfoBean.orderTodayFinish}"
        findViewById<TextView>(R.id.UI_Order_TodayCancel).text = "${userInfoBean.orderTodayCancel}"
    }

    suspend fun loadUserInfo() {
        val result = API.userCenter(false)
        // A failed request shows the error page, and an ok response without data shows the empty
        // page. Only an ok response with data is stored and bound.
        if (result.isOk()) {
            if (result.data != null) {
                userInfoBean = result.data!!
                showContentPage()
                bindUserInfo()
            } else {
                showEmptyPage()
            }
        } else {
            showErrorPage()
        }
    }

    /**
     * Each branch compares the clicked view with a fresh findViewById lookup of its id.
     */
    override fun onClick(v: View?) {
        // The base class handles the back arrow (UI_ActionBar_Back) and the error/empty-page retry.
        super.onClick(v)
        when (v) {
            findViewById<FrameLayout>(R.id.UI_Level) -> {
                val intent = Intent(this, UserLevelActivity::class.java)
                startActivity(intent)
            }
            findViewById<TextView>(R.id.UI_ActionBar_End) -> {
                val intent = Intent(this, SettingActivity::class.java)
                // Passes the whole loaded profile to the settings screen under the key data.
                intent.putExtra("data", userInfoBean)
                startActivity(intent)
            }
            findViewById<LinearLayout>(R.id.UI_User_Wallet) -> {
                val intent = Intent(this, UserWalletActivity::class.java)
                startActivity(intent)
            }
            findViewById<LinearLayout>(R.id.UI_User_OrderStatistics) -> {
                val intent = Intent(this, OrderStatisticsActivity::class.java)
                startActivity(intent)
            }
            findViewById<RelativeLayout>(R.id.UI_UserSkill) -> {
                val intent = Intent(this, UserSkillActivity::class.java)
                startActivity(intent)
            }
            findViewById<RelativeLayout>(R.id.UI_UserGuide) -> {
                // The guide opens in the generic WebViewActivity, configured through the title,
                // url and canBackStack extras.
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("title", "帮手手册")
                intent.putExtra("url", URL.notebookUrl)
                intent.putExtra("canBackStack", true)
                startActivity(intent)
            }
            findViewById<RelativeLayout>(R.id.UI_SystemCheck) -> {
                val intent = Intent(this, SystemCheckActivity::class.java)
                startActivity(intent)
            }
            findViewById<RelativeLayout>(R.id.UI_Join) -> {
                val intent = Intent(this, JoinActivity::class.java)
                startActivity(intent)
            }
            findViewById<RelativeLayout>(R.id.UI_Complain) -> {
                // Unlike the guide, this page gets no canBackStack extra and takes its title from
                // a string resource.
                val intent = Intent(this, ComplainWebViewActivity::class.java)
                intent.putExtra("title", getString(R.string.apply_cancellation_title))
                intent.putExtra("url", URL.complainUrl)
                startActivity(intent)
            }
        }
    }

    override fun onRestart() {
        super.onRestart()
        // autoRefresh starts the pull-to-refresh flow from code, so coming back after the activity
        // was stopped runs the listener and reloads the profile.
        findViewById<SmartRefreshLayout>(R.id.UI_Refresh)?.autoRefresh()
    }

    override fun inflateActionBar(): View {
        // Reuses the shared action bar in the main colour. Its end button gets the settings icon,
        // which onClick maps to SettingActivity, and the status bar is tinted to match.
        val actionBar = View.inflate(this, R.layout.action_bar, null)
        actionBar.setBackgroundResource(R.color.color_main)
        actionBar.findViewById<TextView>(R.id.UI_ActionBar_End).setBackgroundResource(R.drawable.ic_setting)
        window.statusBarColor = getContextColor(R.color.color_main)
        return actionBar
    }

}
