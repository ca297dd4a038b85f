/*
 * Shows a helper's certification progress as three steps (document check, training booking, exam)
 * and refreshes it from the server on every resume, on retry and on pull-to-refresh. Each fetch
 * stores the response in processBean, then first checks enable to either hide the step buttons or
 * jump to MainActivity, and afterwards walks the steps. updateCertButtons runs first,
 * updateSubscribeButtons runs only when status is 1 or 2, and updateTrainButtons runs only when a
 * training is booked. Each later step overwrites the progress image set by the earlier one. Button
 * clicks either open the next screen through onClick or through per-state lambdas.
 */
package com.talribex.distributionedition.activity.register

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.quadera.lib.activity.DynamicActivity
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.main.MainActivity
import com.talribex.distributionedition.bean.RegisterProcessBean
import com.talribex.distributionedition.request.API
import com.talribex.distributionedition.request.URL
import kotlinx.coroutines.launch
import com.scwang.smartrefresh.layout.api.RefreshLayout
import status.OnlineStatusStore
import user.UserHolder

class CertProcessActivity : DynamicActivity() {
    override fun getMainLayoutId(): Int = R.layout.activity_cert_process

    private var lightStatusBar = false

    private var translucentStatusBar = true

    /**
     * Backed by translucentStatusBar, which this class never reassigns, so it stays true.
     */
    override val isTranslucentStatusBar: Boolean get() {
        return translucentStatusBar
    }

    override var isLightStatusBar: Boolean
        set(light) {
            // Stores into lightStatusBar, which isLightStatusBar returns. It is false until first set.
            lightStatusBar = light
        }
        get() {
            return lightStatusBar
        }

    override fun shouldShowActionBar(): Boolean = false

    override fun onContentReady() {
        // The exit button is handled in onClick, where it logs out.
        findViewById<Button>(R.id.UI_Exit).setOnClickListener(this)
        findViewById<SmartRefreshLayout>(R.id.UI_Refresh).also { refresh ->
            refresh.setRefreshHeader(ClassicsHeader(this))
            // Pull-to-refresh reloads without the loading bar, because the refresh header already
            // shows progress.
            refresh.setOnRefreshListener { onRefresh(it) }
        }
    }

    /**
     * Left empty; loading happens in onResume and retryLoad through fetchRegisterProcess.
     */
    override suspend fun loadData() {
    }

    override suspend fun retryLoad() {
        // 已有数据时显示加载动画
        fetchRegisterProcess(::processBean.isInitialized)
    }

    private fun onRefresh(refreshLayout: RefreshLayout) {
        launch {
            fetchRegisterProcess(showLoadingBar = false)
            // Runs after the fetch whether it succeeded or showed the error page, so the header
            // always stops spinning.
            findViewById<SmartRefreshLayout>(R.id.UI_Refresh)?.finishRefresh()
        }
    }

    /**
     * Set only by a successful fetch. isInitialized on it tells whether content has been loaded
     * before.
     */
    private lateinit var processBean: RegisterProcessBean

    private suspend fun fetchRegisterProcess(showLoadingBar: Boolean) {
        val response = API.getRegisterProcess(showLoadingBar)

        // A failed response or a null payload shows the error page and keeps the previous
        // processBean, if any.
        if (!response.isOk() || response.data == null) {
            showErrorPage()
            return
        }

        processBean = response.data as RegisterProcessBean
        showContentPage() // 显示内容页

        // navigateToMain comes before updateCertButtons, and updateCertButtons still runs after
        // MainActivity has been started.
        navigateToMain()
        updateCertButtons()
    }

    override fun onResume() {
        super.onResume()
        launch {
            // On the first resume processBean is uninitialized, so no loading bar is shown. Later
            // resumes pass true.
            fetchRegisterProcess(::processBean.isInitialized)
        }
    }

    private fun updateCertButtons() {
        findViewById<Button>(R.id.UI_GoCert).visibility = View.VISIBLE
        // A status outside 0..3 leaves the button visible with its previous text and state. For
        // status 3 the click listener is replaced by a lambda, and status 0 sets this back, so
        // onClick handles it again.
        when (processBean.status) {
            0 -> {
                findViewById<Button>(R.id.UI_GoCert).isEnabled = true
                setProgressImage(1)
                findViewById<Button>(R.id.UI_GoCert).setOnClickListener(this)
            }
            1 -> {
                findViewById<Button>(R.id.UI_GoCert).text = "审核中"
                findViewById<Button>(R.id.UI_GoCert).isEnabled = false
                updateSubscribeButtons()
            }
            2 -> {
                findViewById<Button>(R.id.UI_GoCert).text = "已完成"
                findViewById<Button>(R.id.UI_GoCert).isEnabled = false
                updateSubscribeButtons()
            }
            3 -> {
                setProgressImage(1)
                findViewById<Button>(R.id.UI_GoCert).isEnabled = true
                findViewById<Button>(R.id.UI_GoCert).text = "查看"
                findViewById<Button>(R.id.UI_GoCert).setOnClickListener {
                    showRejectTip(it)
                }
            }
        }
    }

    /**
     * Opens TipActivity with type 0 and the rejection reason from the last fetch.
     */
    fun showRejectTip(v: View) {
        val intent = Intent(this, TipActivity::class.java)
        intent.putExtra("type", 0)
        intent.putExtra("tip", processBean.reason)
        startActivity(intent)
    }


    private suspend fun navigateToMain() {
        // Any nonzero enable is passed to UserHolder as the user status. It then starts
        // MainActivity with NEW_TASK and CLEAR_TASK, which clears the current task, this activity
        // included.
        if (processBean.enable == 0) { //是否启用变为0
            findViewById<Button>(R.id.UI_GoCert).visibility = View.INVISIBLE
            findViewById<Button>(R.id.UI_GoTrain).visibility = View.INVISIBLE
            findViewById<Button>(R.id.UI_GoAnswer).visibility = View.INVISIBLE
            findViewById<Button>(R.id.UI_GoCert).isEnabled = false
            findViewById<Button>(R.id.UI_GoTrain).isEnabled = false
            findViewById<Button>(R.id.UI_GoAnswer).isEnabled = false
            findViewById<TextView>(R.id.UI_TrainTip).text = ""
            return
        }
        UserHolder.updateUser(status = processBean.enable)
        // 跳转到主页
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("online", OnlineStatusStore.getOnlineStatus(false))
        startActivity(intent)
    }

    private fun updateSubscribeButtons() {
        setProgressImage(2)
        findViewById<Button>(R.id.UI_GoTrain).visibility = View.VISIBLE
        Log.e("TAG", "data.train_id = ${processBean.train_id}");
        // Example: train_id 0 gives a booking button routed to onClick. train_id 7 gives a view
        // button that opens SubscribeSuccessActivity and then moves on to the training step.
        if (processBean.train_id == 0) {  //已预约？
            findViewById<Button>(R.id.UI_GoTrain).setOnClickListener(this)
            findViewById<Button>(R.id.UI_GoTrain).text = "去预约"
            findViewById<Button>(R.id.UI_GoTrain).isEnabled = true
        } else if (processBean.train_id != 0) {

            findViewById<Button>(R.id.UI_GoTrain).text = "查看"
            findViewById<Button>(R.id.UI_GoTrain).isEnabled = true
            findViewById<TextView>(R.id.UI_TrainTip).text = "预约成功"
            findViewById<Button>(R.id.UI_GoTrain).setOnClickListener {
                openSubscribeSuccess(it)
            }
            updateTrainButtons()
        }
    }

    private fun openSubscribeSuccess(v: View) {
        startActivity(Intent(this, SubscribeSuccessActivity::class.java))
    }

    private fun updateTrainButtons() {
        // scene 0 stops at step 2. Example: status 2, train_id 7, scene 1 and exam 0 set image 3,
        // disable the training button and enable the exam button.
        if (processBean.scene == 0) return
        setProgressImage(3)
        findViewById<Button>(R.id.UI_GoTrain).text = "已完成"
        findViewById<TextView>(R.id.UI_TrainTip).text = ""
        findViewById<Button>(R.id.UI_GoTrain).isEnabled = false
        findViewById<Button>(R.id.UI_GoAnswer).visibility = View.VISIBLE
        // An exam value outside 0..2 shows the exam button with its previous text and state. Value
        // 2 also changes the page title.
        when (processBean.exam) {
            0 -> {
                findViewById<Button>(R.id.UI_GoAnswer).isEnabled = true
                findViewById<Button>(R.id.UI_GoAnswer).text = "去做题"
                findViewById<Button>(R.id.UI_GoAnswer).setOnClickListener(this)
            }
            1 -> {
                findViewById<Button>(R.id.UI_GoAnswer).isEnabled = false
                findViewById<Button>(R.id.UI_GoAnswer).text = "审核中"
            }
            2 -> {
                findViewById<Button>(R.id.UI_GoAnswer).isEnabled = false
                findViewById<Button>(R.id.UI_GoAnswer).text = "已完成"
                findViewById<TextView>(R.id.UI_Title).text = "已完成帮手认证，请等待上岗审核"
            }
        }

    }


    /**
     * An index outside 1..3 leaves the current image unchanged.
     */
    private fun setProgressImage(index: Int) {
        when (index) {
            1 -> findViewById<ImageView>(R.id.UI_ProgressImage).setImageResource(R.drawable.bg_cert_process1)
            2 -> findViewById<ImageView>(R.id.UI_ProgressImage).setImageResource(R.drawable.bg_cert_process2)
            3 -> findViewById<ImageView>(R.id.UI_ProgressImage).setImageResource(R.drawable.bg_cert_process3)
        }
    }

    override fun onClick(v: View?) {
        // The base handler runs first. The view is then matched by identity against each button
        // found in the layout.
        super.onClick(v)
        if (v == findViewById<Button>(R.id.UI_Exit)) {
            launch {
                val resp = API.logout(true)
                // Local logout handling runs only when the server reports success. Otherwise the
                // user stays on this screen.
                if (resp.isOk()) {
                    OnlineStatusStore.handleLogout(this@CertProcessActivity)
                }
            }
        } else if (v == findViewById<Button>(R.id.UI_GoCert)) {
            startActivity(Intent(this, UploadIDCardActivity::class.java))
        } else if (v == findViewById<Button>(R.id.UI_GoTrain)) {
            // Booking starts from the helper notice page, with init set to true.
            val intent = Intent(this, NoticeActivity::class.java)
            intent.putExtra("title", "帮手须知")
            intent.putExtra("url", URL.noticeUrl)
            intent.putExtra("init", true)
            startActivity(intent)
        } else if (v == findViewById<Button>(R.id.UI_GoAnswer)) {
            val intent = Intent(this, ExamActivity::class.java)
            intent.putExtra("url", URL.examUrl)
            startActivity(intent)
        }
    }
}
