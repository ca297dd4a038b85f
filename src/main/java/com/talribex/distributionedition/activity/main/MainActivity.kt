/*
 * Runs the home screen of an on/off work shift: the shift state comes from the launching intent or
 * OnlineStatusStore, and it decides which page fragment shows, whether order counts are polled and
 * whether location is tracked. Pages are switched by hiding and showing fragments tagged by class
 * name, under a tab bar whose first title and visibility depend on Tables. Each start loads two
 * banners and a notice dialog at the same time and then a home ad. The activity also binds two
 * services, relays app foreground and background changes to them, and reports online statistics no
 * more often than every 40 seconds. Top-level functions at the end hand internal members to other
 * code in this package.
 */
package com.talribex.distributionedition.activity.main

import android.Manifest
import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.amap.api.location.AMapLocation
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.example.myview.imgview.NumImageView
import com.flyco.tablayout.CommonTabLayout
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener
import com.quadera.lib.activity.BaseFragment
import com.quadera.lib.activity.DynamicActivity
import com.quadera.lib.activity.WebViewActivity
import com.talribex.distributionedition.App
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.message.MessageCenterActivity
import com.talribex.distributionedition.activity.message.NoticeDetailActivity
import com.talribex.distributionedition.activity.order.manager.OrderManagerActivity
import com.talribex.distributionedition.activity.register.CertProcessActivity
import com.talribex.distributionedition.activity.user.UserInfoActivity
import com.talribex.distributionedition.bean.NoticeBean
import com.talribex.distributionedition.bean.OrderBean
import com.talribex.distributionedition.bean.OrderCountBean
import com.talribex.distributionedition.bean.VersionBean
import com.talribex.distributionedition.entity.Statistics
import com.talribex.distributionedition.request.API
import com.talribex.distributionedition.request.ResponseBean
import com.talribex.distributionedition.service.StatisticsService
import com.talribex.distributionedition.service.WebSocketService
import common.AdStore
import common.NoticeRecord
import common.ScreenManager
import app.order.Tables
import cpf.marqueeview.MarqueeView
import app.dialog.BottomDialog
import app.dialog.CenterDialog
import app.dialog.MessageDialog
import event.EventType
import event.BusEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.progress.CircleProgressDrawable
import app.location.LocationTracker
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import permission.PermissionRequester
import status.OnlineStatusStore
import user.UserHolder
import task.TaskManager
import app.util.ActionRetry
import app.util.LoadCallback
import app.util.checkNotificationPermission
import app.util.getContextColor
import app.util.getDeviceIdentifier
import app.util.hasAllPermissionsInContext
import app.util.locationPermissions
import app.util.showLocationServiceDialog
import app.util.showToast
import app.util.showUpdateDialog
import app.util.toHtmlText
import app.util.LocationDeniedAction
import app.util.LocationDeniedFallback
import app.util.LogUtil

/**
 * One object acts as the screen, as the app state listener registered in onContentReady, and as
 * the ServiceConnection for both bound services; the working flag drives most branches.
 */
@Suppress("NAME_SHADOWING")
class MainActivity : DynamicActivity(), LoadCallback, ServiceConnection {
    /**
     * Set from the device identifier each time refreshOrderCount runs, and sent with every online
     * statistics report.
     */
    private var token: String = ""
    /**
     * Holds the last count from a successful order count response; other code in the package reads
     * it through getOrderCountOf.
     */
    internal var orderCount: OrderCountBean? = null
    /**
     * Stays null until loadOrders gets a response, and goes back to null when a response has no
     * data; while it is null, each location fix triggers another loadOrders.
     */
    private var orderList: List<OrderBean.ListBean>? = null
    /**
     * Assigned in onCreate; checkCertification builds its dialog with it.
     */
    private lateinit var mContext: Context

    // 获取版本号
    private val versionBean: VersionBean? by lazy {
        // The safe cast yields null when the extra is missing or is another Parcelable type, and
        // then checkVersion asks the server instead.
        intent.getParcelableExtra<Parcelable>("versionBean") as? VersionBean
    }

    // 定位
    internal val locationClient by lazy { LocationTracker(applicationContext) }

    // 上线请求
    private var statistics: Statistics? = null
    /**
     * Epoch seconds of the last successful online report; postStatistics compares it with the
     * current time.
     */
    private var lastOnLinesTime: Long = 0
    /**
     * Called only after the server accepts a report, so failed reports do not start the 40-second
     * wait.
     */
    fun setLastOnLinesTime(lastOnLinesTime: Long) {
        this.lastOnLinesTime = lastOnLinesTime
    }

    /**
     * When true, onCreate skips binding StatisticsService, statisticsService stays null, and its
     * safe calls in the foreground and background callbacks do nothing.
     */
    private var statisticsBindDisabled = false

    /**
     * True while on shift; it selects the back-press behaviour, the shown page, the location timer
     * and order count polling.
     */
    private var working: Boolean = false

    /**
     * Index order matters: updateTabs treats tab 0 as the list or pop page and tab 1 as the map
     * page.
     */
    private val tabTitles = arrayOf("列表", "地图")

    /**
     * Its simpleName is the fragment tag that showFragment hides before showing the next page, and
     * loadOrders uses it as the target of the order event.
     */
    private var currentFragmentClass: Class<out Fragment> = HomeListFragment::class.java

    /**
     * Holds the 5-second location timer; it is cancelled in onStop, when going off shift, and
     * before a new timer replaces it.
     */
    private var refreshJob: Job? = null

    /**
     * Null until the binding connects, so app state changes before that point are not sent to the
     * socket.
     */
    internal var webSocketService: WebSocketService? = null
    private var statisticsService: StatisticsService? = null

    /**
     * Tracked per activity instance, so a recreated activity can show the ad again.
     */
    private var homeAdShown = false

    /**
     * Used by the location listener to tell whether orders have loaded yet.
     */
    fun getOrderList(): List<OrderBean.ListBean>? {
        return orderList
    }

    override fun getMainLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun shouldShowActionBar(): Boolean {
        return false
    }

    /**
     * hasExtra is checked because getBooleanExtra cannot tell a missing extra from false:
     * online=false gives working=false, while no extra falls back to the stored status.
     */
    override suspend fun loadData() {
        // 未传入在线状态时从服务器获取
        working = intent.getBooleanExtra("online", false).takeIf { intent.hasExtra("online") }
            ?: OnlineStatusStore.getOnlineStatus(false)
        showContentPage()
    }

    /**
     * Retrying re-reads the same two sources; no other state is reset.
     */
    override suspend fun retryLoad() {
        loadData()
    }

    /**
     * After a restore the order list is loaded again; loadOrders returns at once if there is no
     * location fix yet.
     */
    @SuppressLint("SuspiciousIndentation")
    override suspend fun onRestoreState(savedInstanceState: Bundle) {
        super.onRestoreState(savedInstanceState)
        loadOrders()
    }

    /**
     * Builds the tabs, wires the header clicks and the location callbacks, registers for app state
     * changes, then starts tab setup and the version check, both of which run in coroutines.
     */
    override fun onContentReady() {
        val tabEntities = ArrayList<CustomTabEntity>()
        for (title in tabTitles) {
            // Tabs carry text only; TabEntity returns icon 0 for both states.
            tabEntities.add(TabEntity(title))
        }
        val tabLayout = findViewById<CommonTabLayout>(R.id.UI_Tab)
        tabLayout.setTabData(tabEntities)
        tabLayout.setOnTabSelectListener(object : OnTabSelectListener {
            // The position is ignored because updateTabs reads currentTab from the layout itself.
            override fun onTabSelect(position: Int) {
                updateTabs()
            }

            override fun onTabReselect(position: Int) {
            }
        })
        // 当前平台支持地图标签时默认第一个标签，否则第二个
        tabLayout.currentTab =
            0.takeIf { Tables.mapTypes().contains(Tables.currentType()) } ?: 1
        // All four header views go to onClick, which tells them apart by comparing them with
        // findViewById results.
        findViewById<NumImageView>(R.id.UI_Notify).setOnClickListener(this)
        findViewById<TextView>(R.id.UI_Switch).setOnClickListener(this)
        findViewById<ImageView>(R.id.UI_Person).setOnClickListener(this)
        findViewById<NumImageView>(R.id.UI_Task).setOnClickListener(this)

        // The first lambda receives successful fixes and the second receives failures; orders load
        // on a fix only while none have been loaded yet.
        locationClient.setLocationListener({ _: AMapLocation ->
            if (getOrderList() == null) {
                loadOrders()
            }
            if (currentFragmentClass == HomeMapFragment::class.java) {
                // The map page gets each new fix through its SavedStateStore callback; only it is
                // notified.
                GlobalScope.launch {
                    // It is launched in GlobalScope, so it is not cancelled together with the
                    // activity's own coroutine scope.
                    LocationBundleAction(HomeMapFragment::class.java, this@MainActivity)()
                }
            }
        }, { location: AMapLocation ->
            LogUtil.log(location.errorInfo)
            // Every failed fix shows the location service dialog and a toast again, with no
            // throttling.
            showLocationServiceDialog()
            showToast("获取定位失败")
        })

        val loadingDrawable = CircleProgressDrawable()
        loadingDrawable.setColor(getContextColor(R.color.loading_color))
        findViewById<ProgressBar>(R.id.UI_RefreshLoading).indeterminateDrawable = loadingDrawable

        // onDestroy clears this listener only if it still points to this instance, so a newer
        // MainActivity that registered later stays registered.
        App.instance.appStateListener = this
        // initTabs ends in applyWorkState, so the first page and the shift-dependent work start
        // only after Tables.refresh finishes.
        initTabs()
        checkVersion()

        // Binding to the lifecycle ties the marquee scrolling to this activity's lifecycle.
        findViewById<MarqueeView>(R.id.UI_BannerTop).bindLifecycle(lifecycle)
        findViewById<MarqueeView>(R.id.UI_BannerBottom).bindLifecycle(lifecycle)
        checkNotificationPermission()
    }

    /**
     * On each start the banners load again once the content page is visible, and the location
     * timer cancelled in onStop is restarted; startPositionTimer runs right away, without waiting
     * for the launched block.
     */
    override fun onStart() {
        super.onStart()
        launch {
            syncState()
            loadAll()
        }
        startPositionTimer()
    }

    /**
     * Only the timer stops here; locationClient keeps its current mode, which onAppBackground
     * switches to background location.
     */
    override fun onStop() {
        super.onStop()
        refreshJob?.cancel()
    }

    // The banners are shown in the content page, so they wait until it is on screen.
    private suspend fun syncState() = waitForContentVisible()

    /**
     * Both services are bound with this same connection, and onServiceConnected tells them apart
     * by class name; the isRegistered check keeps EventBus from registering this object twice.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = this
        bindService(Intent(this, WebSocketService::class.java), this, BIND_AUTO_CREATE)
        if (!statisticsBindDisabled)
            bindService(Intent(this, StatisticsService::class.java), this, BIND_AUTO_CREATE)
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
        // On Android 12+ a notification tap opens this screen with the target intent in "data".
        if (intent.getStringExtra("PushChannel") == "um")
            (intent.getParcelableExtra<Parcelable>("data") as? Intent)?.let { startActivity(it) }
    }

    /**
     * Unregisters from the bus and the services, and releases the location client before the base
     * class tears down.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        unbindService(this)
        if (App.instance.appStateListener === this) App.instance.appStateListener = null
        locationClient.destroy()
        super.onDestroy()
    }

    /**
     * Resumes statistics reporting, switches the tracker to foreground mode and tells the socket
     * the app is in front.
     */
    override fun onAppForeground() {
        statisticsService?.resumeReporting()
        locationClient.startForegroundLocation()
        webSocketService?.sendAppStatus(true)
    }

    /**
     * Sends one statistics report, switches the tracker to background mode and tells the socket
     * the app is hidden.
     */
    override fun onAppBackground() {
        statisticsService?.postStatisticsOnce()
        locationClient.startBackgroundLocation()
        webSocketService?.sendAppStatus(false)
    }

    /**
     * Tables.refresh must finish before mapTypes and currentType are read. Both branches reset the
     * tab to 0, and the bar stays visible only for map-capable types; applyWorkState then chooses
     * the page.
     */
    fun initTabs() {
        launch {
            Tables.refresh()

            val needShow = Tables.mapTypes().contains(Tables.currentType())
            if (needShow) {
                findViewById<CommonTabLayout>(R.id.UI_Tab).setCurrentTab(0)
                findViewById<CommonTabLayout>(R.id.UI_Tab).visibility = View.VISIBLE
            } else {
                findViewById<CommonTabLayout>(R.id.UI_Tab).setCurrentTab(0)
                findViewById<CommonTabLayout>(R.id.UI_Tab).visibility = View.GONE
            }
            applyWorkState()
        }
    }

    /**
     * The three requests run concurrently but are shown in a fixed order: top banner, bottom
     * banner, then notice dialog. The ad follows once the dialog has been shown, because show does
     * not wait for it to close.
     */
    private fun loadAll() {
        launch {
            val responseBeanDeferredTopBanner = async { API.getBannerNotice(false) }
            val responseBeanDeferredBottomBanner = async { API.getNoticeWeather(false) }
            val responseBeanDeferredNoticeDialog = async { API.getNoticeDialog(false) }

            val responseBeanTopBanner = responseBeanDeferredTopBanner.await()
            showTopBanner(responseBeanTopBanner)
            val responseBeanBottomBanner = responseBeanDeferredBottomBanner.await()
            showBottomBanner(responseBeanBottomBanner)
            showNoticeDialog(responseBeanDeferredNoticeDialog.await())

            showHomeAd()
        }
    }

    /**
     * Does nothing without a location fix. A response with no data clears the list. If the request
     * throws, the old list stays and no fragment event is sent.
     */
    internal fun loadOrders() {
        if (!LocationTracker.hasLocation())
            return
        launch {
            try {
                val data = API.getOrderList(false).data
                if (data != null) {
                    setOrderList(data.list)
                } else {
                    setOrderList(null)
                }
                // The class is read before launching, so the event goes to the page that was
                // current when the response arrived, even if the tab changes meanwhile.
                val fragmentClass = currentFragmentClass
                GlobalScope.launch {
                    ClassEventAction(fragmentClass)()
                }
            } catch (e: Exception) {
            }
        }
    }

    // 设置页面
    fun showFragment(fragmentClass: Class<out BaseFragment>) {
        // Fragments are hidden and shown, not replaced, so each class keeps one instance under its
        // simpleName tag. commitAllowingStateLoss lets callers from coroutines commit after the
        // state has been saved.
        val transaction = supportFragmentManager.beginTransaction()

        // 隐藏当前显示的 Fragment
        supportFragmentManager.findFragmentByTag(currentFragmentClass.simpleName)
            ?.let { transaction.hide(it) }

        // 查找或创建目标 Fragment
        val targetFragment =
            supportFragmentManager.findFragmentByTag(fragmentClass.simpleName)
        if (targetFragment != null) {
            transaction.show(targetFragment)
        } else {
            // 创建新的 Fragment 实例
            transaction.add(R.id.UI_Container, fragmentClass.newInstance(), fragmentClass.simpleName)
        }
        // Updated before the commit so that the next call hides this fragment.
        currentFragmentClass = fragmentClass
        transaction.commitAllowingStateLoss()
    }

    /**
     * On shift, back opens the order manager instead of leaving; off shift, the screen finishes
     * only after the user confirms.
     */
    override fun onBackPressed() {
        if (working) {
            startActivity(Intent(this, OrderManagerActivity::class.java))
        } else {
            MessageDialog(this).setTip("退出")
                .setContent("退出后将无法接收新订单语音推送，确认要退出吗?")
                .setLeftButton("取消") {
                    dismiss()
                }
                .setRightButton("确认") {
                    dismiss()
                    // Inside the dialog lambda this is the dialog, so the activity's finish is
                    // called explicitly.
                    super@MainActivity.finish()
                }
                .show()
        }
    }

    /**
     * The base class handles the click first; then the view is matched by identity against each
     * header view.
     */
    override fun onClick(v: View?) {
        super.onClick(v)
        if (v == findViewById<TextView>(R.id.UI_Switch))
            showSwitchWorkDialog()
        else if (v == findViewById<ImageView>(R.id.UI_Person))
            startActivity(Intent(this, UserInfoActivity::class.java))
        else if (v == findViewById<NumImageView>(R.id.UI_Task))
            startActivity(Intent(this, OrderManagerActivity::class.java))
        else if (v == findViewById<NumImageView>(R.id.UI_Notify))
            startActivity(Intent(this, MessageCenterActivity::class.java))
    }

    /**
     * The on-shift branch refreshes counts, keeps the screen on, and either starts location or
     * prompts for permission. The off-shift branch clears the two web containers, stops location,
     * the timer and the RefreshEasy task. Both branches end by choosing the page in updateTabs.
     */
    private fun applyWorkState() {
        if (working) {
            // 刷新订单数量
            refreshOrderCount()
            findViewById<TextView>(R.id.UI_Switch).text = "已开工"

            ScreenManager.disableScreenAutoOff()

            if (hasAllPermissionsInContext(this, locationPermissions)) {
                locationClient.startOnce()
                startPositionTimer()
            } else {
                val sharedPreferences =
                    applicationContext.getSharedPreferences(packageName, Context.MODE_PRIVATE)
                val editor = sharedPreferences.edit()
                // With the default 0 the first check always passes. For example, after a prompt at
                // time t, a visit at t+5 minutes shows nothing and one at t+11 minutes prompts
                // again.
                val lastSelectTime = sharedPreferences.getLong("SELECT_POSITIONING", 0L)
                editor.apply()
                // 最多每 10 分钟提示一次定位权限
                if (System.currentTimeMillis() - lastSelectTime > 10 * 60 * 1000L) {
                    showLocationPermissionDialog()
                    // The time is stored when the dialog is shown, not when it is answered.
                    applicationContext.getSharedPreferences(packageName, Context.MODE_PRIVATE).edit().apply {
                        putLong(
                            "SELECT_POSITIONING",
                            System.currentTimeMillis()
                        )
                    }.apply()
                }
            }

            // Only pop-style types run the RefreshEasy task; the off-shift branch stops it
            // whatever the type.
            if (Tables.popTypes().contains(Tables.currentType()))
                TaskManager.start("RefreshEasy")
        } else {
            findViewById<LinearLayout>(R.id.UI_web1).removeAllViews()
            findViewById<LinearLayout>(R.id.UI_web2).removeAllViews()
            findViewById<TextView>(R.id.UI_Switch).text = "未开工"

            locationClient.stop()
            refreshJob?.cancel()

            TaskManager.stop("RefreshEasy")
        }
        updateTabs()
    }

    /**
     * Returns true after showing the dialog when enable is 0, and callers then abort. Any other
     * value returns false and lets the action go on.
     */
    fun checkCertification(): Boolean {
        // 实名认证
        val enable = UserHolder.getUser().enable
        if (enable != 0) {
            return false
        }
        MessageDialog(mContext)
            .withCancelable(false)
            .setContent("您未完成实名认证，预约培训和在线做题培训，完成后才能开工", 16F)
            .setLeftButton("稍后完成") {
                dismiss()
            }
            .setRightButton("去完成") {
                dismiss()
                startActivity(Intent(this@MainActivity, CertProcessActivity::class.java))
            }
            .show()
        return true
    }

    /**
     * Only an OK response changes the views; otherwise the badge and the links stay as they were.
     * Each of the three links is hidden when its URL is empty, and otherwise opens WebViewActivity
     * with back navigation turned off.
     */
    fun refreshOrderCount() {
        token = getDeviceIdentifier(this)

        launch {
            // 请求订单数据
            API.getOrderCount(false).also { responseBean ->
                if (responseBean.isOk()) {
                    findViewById<LinearLayout>(R.id.UI_web1).removeAllViews()
                    findViewById<LinearLayout>(R.id.UI_web2).removeAllViews()
                    responseBean.data?.let { bean ->
                        try {
                            // orderCount is set before setNum, so if setNum throws the count is
                            // still stored but the RECEIVED_ORDER_NUM event is skipped.
                            orderCount = responseBean.data
                            (findViewById<NumImageView>(R.id.UI_Task)).setNum(bean.receivedNum.toString())
                            EventBus.getDefault().post(BusEvent(
                                EventType.RECEIVED_ORDER_NUM, bean))
                        } catch (ignored: Exception) {
                        }
                        // An empty or null URL hides the entry; a non-empty one shows it and sets
                        // its click target.
                        if (bean.authUrl.isNullOrEmpty()) {
                            (findViewById<ImageView>(R.id.UI_URL)).visibility = View.GONE
                        } else {
                            (findViewById<ImageView>(R.id.UI_URL)).visibility = View.VISIBLE
                            (findViewById<ImageView>(R.id.UI_URL)).setOnClickListener { v ->
                                startActivity(Intent(this@MainActivity, WebViewActivity::class.java).let {
                                    it.putExtra("title", "")
                                    it.putExtra("url", bean.authUrl)
                                    it.putExtra("canBackStack", false)
                                    it
                                })
                            }
                        }

                        // Same pattern as the link above, with bangNum as the badge number.
                        if (bean.bangUrl.isNullOrEmpty()) {
                            (findViewById<NumImageView>(R.id.UI_Web)).visibility = View.GONE
                        } else {
                            try {
                                (findViewById<NumImageView>(R.id.UI_Web)).setNum(bean.bangNum)
                            } catch (ignored: Exception) {
                            }
                            (findViewById<NumImageView>(R.id.UI_Web)).visibility = View.VISIBLE
                            (findViewById<NumImageView>(R.id.UI_Web)).setOnClickListener { v ->
                                startActivity(Intent(this@MainActivity, WebViewActivity::class.java).let {
                                    it.putExtra("title", "")
                                    it.putExtra("url", bean.bangUrl)
                                    it.putExtra("canBackStack", false)
                                    it
                                })
                            }
                        }

                        // Same pattern, with mapNum written as plain text.
                        if (bean.mapUrl.isNullOrEmpty()) {
                            (findViewById<TextView>(R.id.UI_map_TV)).visibility = View.GONE
                        } else {
                            try {
                                (findViewById<TextView>(R.id.UI_map_TV)).text =
                                    bean.mapNum
                            } catch (ignored: Exception) {
                            }
                            (findViewById<TextView>(R.id.UI_map_TV)).visibility = View.VISIBLE
                            (findViewById<TextView>(R.id.UI_map_TV)).setOnClickListener { v ->
                                startActivity(Intent(this@MainActivity, WebViewActivity::class.java).let {
                                    it.putExtra("title", "")
                                    it.putExtra("url", bean.mapUrl)
                                    it.putExtra("canBackStack", false)
                                    it
                                })
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Off shift shows the offline page with no tabs. On shift the page follows currentTab: for
     * example a pop type on tab 0 gets the title 弹单 and HomePopFragment, a non-pop type on tab 0
     * gets HomeListFragment, and tab 1 gets HomeMapFragment.
     */
    private fun updateTabs() {
        if (!working) {
            // 显示离线页面
            findViewById<CommonTabLayout>(R.id.UI_Tab).visibility = View.GONE
            showFragment(HomeOfflineFragment::class.java)
            return
        }
        // This only shows the tab bar. Hiding it is left to initTabs and the offline branch.
        if (Tables.mapTypes()
                .contains(Tables.currentType())) {
            findViewById<CommonTabLayout>(R.id.UI_Tab).visibility = View.VISIBLE
        }

        if (Tables.popTypes()
                .contains(Tables.currentType())) {
            findViewById<CommonTabLayout>(R.id.UI_Tab).getTitleView(0).text = "弹单"
        } else {
            findViewById<CommonTabLayout>(R.id.UI_Tab).getTitleView(0).text = "列表"
        }

        when (findViewById<CommonTabLayout>(R.id.UI_Tab).currentTab) {
            0 -> if (Tables.popTypes()
                         .contains(Tables.currentType())) {
                     showFragment(HomePopFragment::class.java)
                 } else
                     showFragment(HomeListFragment::class.java)
            1 -> showFragment(HomeMapFragment::class.java)
        }
    }

    /**
     * The only writer of orderList; loadOrders calls it.
     */
    fun setOrderList(list: List<OrderBean.ListBean>?) {
        this.orderList = list
    }

    /**
     * The certification check runs first; the button label shows the state that tapping it will
     * switch to.
     */
    fun showSwitchWorkDialog() {
        if (checkCertification()) {
            return
        }
        BottomDialog(this).apply {
            setContentView(R.layout.dialog_switch_work)
            findViewById<Button>(R.id.UI_SwitchWork)
                .text = if (working) "收工" else "开工"
            findViewById<Button>(R.id.UI_SwitchWork)
                .setOnClickListener { v ->
                    dismiss()
                    switchWorkState()
                }
            findViewById<Button>(R.id.UI_Cancel)
                .setOnClickListener { v ->
                    dismiss()
                }
            show()
        }
    }

    /**
     * Starts only on shift and for timer types. The loop runs on Default and switches to Main for
     * each request, so with a start at 0 fixes are requested at 0, 5 and 10 seconds, until
     * cancelled.
     */
    internal fun startPositionTimer() {
        if (working && Tables.timerTypes()
                .contains(Tables.currentType())) {
            // Only one timer runs: a previous one is cancelled before it is replaced.
            refreshJob?.cancel()
            refreshJob = launch(Dispatchers.Default) {
                // delay(0) yields once before the first request.
                delay(0L)
                while (isActive) {
                    withContext(Dispatchers.Main) {
                        locationClient.startOnce()
                    }
                    delay(5 * 1000L)
                }
            }
        }
    }

    /**
     * Sends the opposite of the current state: working=true sends 0, and if the response is OK
     * working becomes false and the off-shift branch runs. A failed response leaves the local
     * state unchanged.
     */
    fun switchWorkState() {
        try {
            if (checkCertification()) {
                return
            }
            // 开工/收工：1 为开工，0 为收工
            launch {
                val works = if (working) 0 else 1
                val response = API.switchWork(works, true)
                if (response.isOk()) {
                    working = works == 1
                    applyWorkState()
                }
            }
        } catch (e: java.lang.Exception) {
        }
    }

    /**
     * When permission is granted, one fix is requested and the timer starts; the last argument
     * runs applyWorkState again.
     */
    fun showLocationPermissionDialog() {
        MessageDialog(this).setTip("提示")
            .setContent("检测到定位权限未打开，无法获取位置信息，将会影响骑手派单系统，请优先打开")
            .setLeftButton("稍后再说") {
                dismiss()
            }
            .setRightButton("申请权限") {
                dismiss()
                val onGranted: () -> Unit = {
                    locationClient.startOnce()
                    startPositionTimer()
                }
                PermissionRequester.request(
                    this@MainActivity,
                    arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ),
                    ActionRetry.instance,
                    LocationDeniedAction(onGranted, this@MainActivity),
                    LocationDeniedFallback(onGranted, this@MainActivity),
                    { applyWorkState() }
                )
            }
            .show()
    }

    /**
     * Only the first item is used, keyed as bannerNotice_ plus its id (id 7 gives bannerNotice_7).
     * It is marked as shown only when the user taps it or closes it, so it keeps appearing until
     * then; an empty list or an already marked id hides the layout.
     */
    private fun showTopBanner(top: ResponseBean<NoticeBean>) {
        val data = top.data
        if (data != null && data.list.isNotEmpty()) {
            val item = data.list[0]
            val name = "bannerNotice_${item.id}"
            if (!NoticeRecord.isShown(name)) {
                (findViewById<View>(R.id.UI_BannerTop_Layout)).visibility = View.VISIBLE
                (findViewById<View>(R.id.UI_BannerTop_Layout)).setOnClickListener {
                    NoticeRecord.markShown(name)
                    startActivity(Intent(this, NoticeDetailActivity::class.java).let {
                        it.putExtra("id", item.id)
                        it
                    })
                }
                (findViewById<View>(R.id.UI_BannerTop_Cancel)).setOnClickListener {
                    NoticeRecord.markShown(name)
                    (findViewById<View>(R.id.UI_BannerTop_Layout)).visibility = View.GONE
                }
                (findViewById<MarqueeView>(R.id.UI_BannerTop)).setText(item.title)
                return
            }
        }
        (findViewById<View>(R.id.UI_BannerTop_Layout)).visibility = View.GONE
    }

    /**
     * Every item's text goes into the marquee; an empty or missing list hides the layout.
     */
    private fun showBottomBanner(bottom: ResponseBean<NoticeBean>) {
        if (!bottom.data?.list.isNullOrEmpty()) {
            val content = bottom.data!!.list.map { item -> item.text }
            (findViewById<View>(R.id.UI_BannerBottom_Layout)).visibility = View.VISIBLE
            (findViewById<MarqueeView>(R.id.UI_BannerBottom)).setText(
                content
            )
        } else {
            (findViewById<View>(R.id.UI_BannerBottom_Layout)).visibility = View.GONE
        }
    }

    /**
     * Uses the first item only, keyed by noticeDialog_ plus its id. The key is marked as soon as
     * the dialog is shown, so it appears once even if the user never presses a button.
     */
    private fun showNoticeDialog(notice: ResponseBean<NoticeBean>) {
        if (notice.data?.list.isNullOrEmpty())
            return
        val it = notice.data!!.list[0]
        val name = "noticeDialog_${it.id}"
        if (!NoticeRecord.isShown(name)) {
            val noticeDialog = CenterDialog(this)
            noticeDialog.setContentView(R.layout.dialog_notice)
            noticeDialog.setCancelable(false)

            noticeDialog.findViewById<TextView>(R.id.UI_Notice_Title).text = it.title
            noticeDialog.findViewById<TextView>(R.id.UI_Notice_Content).let { textView ->
                textView.text = it.content.toHtmlText()

                // Lets long HTML content scroll inside the dialog.
                textView.movementMethod = ScrollingMovementMethod()
            }
            (noticeDialog.findViewById<Button>(R.id.UI_Notice_JumpDetail))
                .setOnClickListener { v ->
                    startActivity(Intent(this@MainActivity, NoticeDetailActivity::class.java).let { intent ->
                        intent.putExtra("id", it.id)
                        intent
                    })
                    noticeDialog.dismiss()
                }
            (noticeDialog.findViewById<Button>(R.id.UI_Notice_Cancel))
                .setOnClickListener {
                    noticeDialog.dismiss()
                }
            noticeDialog.show()
            // 设置标记
            NoticeRecord.markShown(name)
        }
    }

    // 首页广告弹窗，每次启动最多显示一次
    private fun showHomeAd() {
        // Only users whose lmId is "1" see the ad, at most once per activity instance, and only if
        // AdStore has an ad flagged to show.
        if (UserHolder.getUser().lmId == "1" && !homeAdShown) {
            val ad = AdStore.getAd()
            if (ad != null && ad.homeAdIsShow) {
                val adDialog = CenterDialog(this)
                adDialog.setContentView(R.layout.dialog_home_ad)
                adDialog.findViewById<ImageView>(R.id.UI_Close).setOnClickListener {
                    adDialog.dismiss()
                }
                // The image bypasses the memory cache, and the default banner image is shown if
                // loading fails.
                Glide.with(adDialog.findViewById<ImageView>(R.id.UI_Ad_image).context)
                    .load(ad.homeAdImage)
                    .error(R.drawable.icon_banner_default)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(adDialog.findViewById<ImageView>(R.id.UI_Ad_image))
                adDialog.findViewById<ImageView>(R.id.UI_Ad_image).setOnClickListener {
                    if (!ad.homeAdLink.isNullOrEmpty()) {
                        val context = adDialog.context
                        val browserIntent = Intent(Intent.ACTION_VIEW)
                        browserIntent.data = Uri.parse(ad.homeAdLink)
                        browserIntent.addCategory(Intent.CATEGORY_DEFAULT)
                        // The link opens with a generic view intent started from the dialog's
                        // context; an empty link only closes the dialog.
                        context.startActivity(browserIntent)
                    }
                    adDialog.dismiss()
                }
                adDialog.show()
                homeAdShown = true
            }
        }
    }

    /**
     * A version passed in the intent shows the update dialog only when its build number is greater
     * than 304. Without one, the latest version is fetched, and any non-null result shows the
     * dialog.
     */
    fun checkVersion() {
        val bean = versionBean
        if (bean != null) {
            if (bean.build > 304) {
                showUpdateDialog(this, bean)
            }
        } else {
            launch {
                val bean = OnlineStatusStore.latestVersion(false)
                if (bean != null) {
                    showUpdateDialog(this@MainActivity, bean)
                }
            }
        }
    }

    /**
     * The binder is cast according to the service's class name; any other component is ignored.
     */
    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        if (name.className == WebSocketService::class.java.name) {
            webSocketService = (binder as WebSocketService.LocalBinder).getService()
        } else if (name.className == StatisticsService::class.java.name) {
            statisticsService = (binder as StatisticsService.LocalBinder).getService()
        }
    }

    override fun onServiceDisconnected(name: ComponentName) {
    }

    /**
     * Refreshes the counts when returning to the screen, but only while on shift.
     */
    override fun onRestart() {
        super.onRestart()
        if (working)
            refreshOrderCount()
    }

    fun setStatistics(statistics: Statistics?) {
        this.statistics = statistics
    }

    /**
     * Reports are throttled by seconds: with a last report at 1000, a call at 1030 is dropped and
     * one at 1041 is sent. Only an OK response updates the timestamp and the stored statistics.
     */
    fun postStatistics(statistics: Statistics) {
        if (System.currentTimeMillis() / 1000 - lastOnLinesTime <= 40) {
            return
        }

        launch {
            API.getOnLines(token, statistics).let { response ->
                if (response.isOk()) {
                    setLastOnLinesTime(System.currentTimeMillis() / 1000)
                    setStatistics(statistics)
                }
            }
        }
    }

    /**
     * Runs on the main thread. GPS_RESTART requests one fix if permission is held; POST_ON_LINES
     * reports statistics, skipping near-duplicates.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: BusEvent) {
        if (event.type == EventType.GPS_RESTART) {
            if (hasAllPermissionsInContext(this, locationPermissions)) {
                locationClient.startOnce()
            }
        } else if (event.type == EventType.POST_ON_LINES) {
            val it = event.data as Statistics
            if (statistics == null) {
                postStatistics(it)
            } else {
                // 同一数据一分钟内不重复上报
                if (it.data == statistics?.data!! && it.duration - statistics?.duration!! < 59000L) {
                    return
                }
                postStatistics(it)
            }
        }
    }

    /**
     * Text-only tab item; both icon getters return 0.
     */
    class TabEntity(private val title: String) : CustomTabEntity {
        override fun getTabTitle(): String = title

        override fun getTabSelectedIcon(): Int = 0

        override fun getTabUnselectedIcon(): Int = 0
    }
}

// Accessors for the small actions of this package (LocationBundleAction, PeriodicRefresh, ResetAndRefresh).
internal fun getOrderCountOf(activity: MainActivity) = activity.orderCount
/**
 * Starts an order reload, which returns at once without a location fix.
 */
internal fun loadOrdersOf(activity: MainActivity) = activity.loadOrders()
internal fun getLocationClientOf(activity: MainActivity) = activity.locationClient
/**
 * The timer starts only if the activity is on shift and the current type is a timer type.
 */
internal fun startRefreshOf(activity: MainActivity) = activity.startPositionTimer()
