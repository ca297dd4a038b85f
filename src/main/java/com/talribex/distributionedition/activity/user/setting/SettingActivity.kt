/*
 * Shows the settings screen and sends each tapped row to an action: logout, account cancellation
 * or restore, an update check, or one of the contact, password, agreement and privacy screens.
 * Account state comes from a UserInfoBean passed in the intent extra "data" and is read lazily on
 * first use. initContent fills the version label, marks a pending cancellation, makes this
 * activity the click listener for every row and starts an ad fetch. Logout and cancellation first
 * ask for confirmation in a MessageDialog, then call the API in a coroutine and act only on an ok
 * result.
 */
package com.talribex.distributionedition.activity.user.setting

import common.AdStore
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.quadera.lib.activity.StaticActivity
import com.quadera.lib.activity.WebViewActivity
import com.talribex.distributionedition.BuildConfig
import com.talribex.distributionedition.R
import com.talribex.distributionedition.bean.UserInfoBean
import com.talribex.distributionedition.request.API
import com.talribex.distributionedition.request.URL
import app.dialog.MessageDialog
import kotlinx.coroutines.launch
import status.OnlineStatusStore
import app.util.showUpdateDialog
import app.util.ToastUtil

/**
 *设置
 */
class SettingActivity : StaticActivity() {

    /**
     * The cast has no null handling, so a missing or wrongly typed "data" extra throws on first
     * access instead of yielding null; getUserInfo therefore never actually returns null.
     */
    private val userInfoLazy:UserInfoBean by lazy {
        return@lazy intent.getSerializableExtra("data") as UserInfoBean
    }

    override fun getActionBarTitle() = "设置"

    /**
     * 检查版本更新
     */
    fun checkUpdate(){
        launch {
            // A null result is treated as no newer version and shows a toast; any bean opens the
            // update dialog instead.
            val bean = OnlineStatusStore.latestVersion(true)
            bean?.let {
                showUpdateDialog(this@SettingActivity, it)
            }?:run {
                ToastUtil.showToast(this@SettingActivity,"当前已是最新版本")
            }
        }
    }
    
    /**
     * 显示退出登录
     */
    fun showLogoutDialog(){
        MessageDialog(this@SettingActivity)
                .setContent("您确定要退出登录吗？",16f)
                .left(block =  {
                    dismiss()
                })
                .right(text = "退出",block =  {
                    dismiss()
                    /**
                     * 请求接口
                     */
                    this@SettingActivity.launch {
                        // Local logout through OnlineStatusStore runs only when the server reports
                        // success; otherwise nothing happens here and the user stays logged in.
                        val codeBean = API.logout(true)
                        if (codeBean.isOk()){
                            OnlineStatusStore.handleLogout(this@SettingActivity)
                        }
                    }
                })
                .show()
    }

    fun getUserInfo():UserInfoBean?{
        return userInfoLazy
    }

    /**
     * 用户修改注销状态
     * @param status Int
     */
    private suspend fun userCancelRequest(status:Int) {
        // The server message is toasted in both outcomes; only on success is the screen closed.
        val bean = API.userCancel(status = status, showLoadingBar = true)
        if (bean.isOk()) {
            bean.message?.let { ToastUtil.showToast(this@SettingActivity, it) }
            finish()
        } else {
            bean.message?.let { ToastUtil.showToast(this@SettingActivity, it) }
        }
    }

    /**
     * 显示注销/取消注销对话框
     * @param ischeck Int
     */
    fun showCancelDialog(ischeck:Int){
        var btnText = "确认注销"
        var hintText = "您确定要注销当前账号吗？"

        // ischeck 3 means a cancellation is already pending, so the same dialog is reused to offer
        // restoring the account.
        if (ischeck == 3){
            btnText = "恢复账号"
            hintText = "您确定要取消当前账号的注销吗？"
        }

        MessageDialog(this@SettingActivity)
                .setContent(hintText,16f)
                .left(block =  {
                    dismiss()
                })
                .right(text = btnText,block =  {
                    dismiss()
                    /**
                     * 请求接口
                     */
                    this@SettingActivity.launch {
                        // The status sent is the opposite of the current state: ischeck 3 sends 0
                        // to restore, and any other value, for example 1, sends 3 to request
                        // cancellation.
                        userCancelRequest(if (ischeck == 3)0 else 3)
                    }
                })
                .show()
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        // Each branch looks up its view again and compares it by reference, so the order of the
        // branches does not matter as long as the ids differ.
        if (v == findViewById<TextView>(R.id.UI_Logout)){
            //退出登录
            showLogoutDialog()
        }else if (v == findViewById<TextView>(R.id.UI_LastContact)){
            //最后联系人
            startActivity(Intent(this@SettingActivity,ContactActivity::class.java))
        }else if (v == findViewById<TextView>(R.id.UI_UpdatePwd)){
            //修改密码
            val intent = Intent(this@SettingActivity,UpdatePWDActivity::class.java)
            // The target screen reads its title from the "title" extra.
            intent.putExtra("title","修改密码")
            startActivity(intent)
        }else if (v == findViewById<LinearLayout>(R.id.UI_CheckUpdate)){
            //检查更新
            checkUpdate()
        }else if (v == findViewById<TextView>(R.id.UI_Agreement)){
            //用户协议
            val intent = Intent(this@SettingActivity,WebViewActivity::class.java)
            // WebViewActivity takes the page title and address from the "title" and "url" extras.
            intent.putExtra("title",getString(R.string.agreement))
            intent.putExtra("url",URL.agreementUrl)
            startActivity(intent)
        }else if (v == findViewById<TextView>(R.id.UI_PrivacyAgreement)){
            //隐私协议
            val intent = Intent(this@SettingActivity,WebViewActivity::class.java)
            intent.putExtra("title",getString(R.string.privacy_agreement))
            intent.putExtra("url",URL.privacyAgreement)
            startActivity(intent)
        }else if (v == findViewById<TextView>(R.id.UI_Privacy)){
            //隐私设置
            startActivity(Intent(this@SettingActivity,PrivacyActivity::class.java))
        }else if (v == findViewById<LinearLayout>(R.id.UI_User_Cancel)){
            //用户注销
            getUserInfo()?.let {bean ->
                showCancelDialog(bean.ischeck)
            }
        }
    }

    override fun getMainLayoutId() = R.layout.activity_settings_ad

    override fun initContent() {
        // The version text is a fixed string, not read from BuildConfig; a non-release build type
        // is appended in upper case, so "debug" gives "v5.4.19(304) DEBUG".
        findViewById<TextView>(R.id.UI_Version).text = "v5.4.19(304)"
        if (BuildConfig.BUILD_TYPE != "release") {
            findViewById<TextView>(R.id.UI_Version).append(" " + BuildConfig.BUILD_TYPE.toUpperCase())
        }
        // Only state 3 changes the label; every other value keeps the layout's default text.
        getUserInfo()?.let { bean ->
            if (bean.ischeck == 3){
                //正在销户
                findViewById<TextView>(R.id.UI_Cancel).text = "注销中（点击可取消）"
            }
        }
        // Every row shares this activity as its listener, and onClick tells them apart.
        findViewById<TextView>(R.id.UI_Logout).setOnClickListener(this)
        findViewById<TextView>(R.id.UI_LastContact).setOnClickListener(this)
        findViewById<TextView>(R.id.UI_UpdatePwd).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.UI_CheckUpdate).setOnClickListener(this)
        findViewById<TextView>(R.id.UI_Agreement).setOnClickListener(this)
        findViewById<TextView>(R.id.UI_PrivacyAgreement).setOnClickListener(this)
        findViewById<TextView>(R.id.UI_Privacy).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.UI_User_Cancel).setOnClickListener(this)

        // The ad request runs in the background and does not block the screen; if the response has
        // no data, AdStore is left unchanged.
        launch {
            //获取广告信息
            val adHomePageBean = API.getAdHomePage().data
            adHomePageBean?.let {
                // Stores the home page image, link and show flag for other screens to read.
                AdStore.setAdInfo(it.homePageImage,it.homePagelink,it.isShow)
            }
        }
    }
}
