/*
 * Runs a dispatch readiness check of four items (network, work status, location and overlay
 * permission) and shows the results as a list under an animated circular progress indicator.
 * startCheck is the single entry point: it runs the checks in a coroutine, stores the results in
 * beans and refreshes the list. The progress animation is driven separately, and its start and end
 * callbacks switch the header between the "checking" and "result" states. Each failing row offers
 * a button whose handler tries a remedy and, where it can tell the remedy worked, reruns
 * startCheck.
 */
package com.talribex.distributionedition.activity.user

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import callback.OverlayPermissionCallback
import com.amap.api.maps.model.LatLng
import com.github.lzyzsd.circleprogress.DonutProgress
import com.quadera.lib.activity.StaticActivity
import com.talribex.distributionedition.R
import com.talribex.distributionedition.adapter.ViewHolder
import com.talribex.distributionedition.bean.SystemCheckBean
import com.talribex.distributionedition.request.API
import permission.OverlayPermissionUtils
import app.order.NetworkQuality
import app.util.LatLonUtils
import app.util.ToastUtil
import app.util.applyColorSpan
import app.util.getContextColor
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class SystemCheckActivity : StaticActivity() {

    /**
     * Stays null until the first check finishes; the adapter reports zero rows while it is null.
     */
    private var beans: Array<SystemCheckBean>? = null
    /**
     * Round-trip time of the last work status request, or 0 if that request failed; it is written
     * by checkWorkStatus and read by checkNetwork.
     */
    private var elapsedMillis: Int = 0
    override fun getActionBarTitle(): String {
        return "派单检测"
    }

    override fun getMainLayoutId(): Int {
        return R.layout.activity_system_check
    }

    //Core Method
    override fun initContent() {
        findViewById<Button>(R.id.UI_ReCheck).setOnClickListener(this)
        findViewById<RecyclerView>(R.id.UI_Recycler).layoutManager = LinearLayoutManager(this)
        // The rows are bound straight from beans, so a refresh after beans changes is what updates
        // the list.
        findViewById<RecyclerView>(R.id.UI_Recycler).adapter = object : RecyclerView.Adapter<ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
                return ViewHolder(LayoutInflater.from(this@SystemCheckActivity).inflate(R.layout.item_system_check, parent, false))
            }

            override fun getItemCount(): Int {
                return beans?.size ?: 0
            }

            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                // The non-null assertion relies on getItemCount returning 0 until beans is set, so
                // no row is bound earlier.
                var bean = beans!![position]
                holder.rootView.findViewById<TextView>(R.id.UI_Title).text = bean.title
                holder.rootView.findViewById<TextView>(R.id.UI_Key).text = bean.text
                holder.rootView.findViewById<TextView>(R.id.UI_Value).text = bean.state
                if(bean.tips.isNullOrEmpty())
                    holder.rootView.findViewById<TextView>(R.id.UI_Tips).visibility = View.GONE
                else {
                    holder.rootView.findViewById<TextView>(R.id.UI_Tips).visibility = View.VISIBLE
                    holder.rootView.findViewById<TextView>(R.id.UI_Tips).text = bean.tips
                }
                // The remedy button appears only on failing rows and never on the network row,
                // whose click handler does nothing.
                holder.rootView.findViewById<TextView>(R.id.UI_GoOpen).visibility = if(bean.title == "网络" || bean.result) View.GONE else View.VISIBLE
                holder.rootView.findViewById<TextView>(R.id.UI_Key).setCompoundDrawablesWithIntrinsicBounds(bean.icon, 0, 0, 0)
                holder.rootView.findViewById<TextView>(R.id.UI_GoOpen).setOnClickListener {
                    onItemClick(bean.title)
                }
            }
        }
        startCheck()
    }

    /**
     * Resetting progress to 0 first means animateProgress(90F) always runs, and its start callback
     * sees 0 and resets the header UI.
     */
    fun startCheck(){
        findViewById<DonutProgress>(R.id.UI_Progress).progress = 0F
        animateProgress(90F, 3000)
        launch {
            // Work status and location are checked concurrently.
            val workBeanAsync = async {
                checkWorkStatus()
            }
            val locationBeanAsync = async {
                checkLocation()
            }
            var workBean = workBeanAsync.await()
            var locationBean = locationBeanAsync.await()
            // The network check must come after the work status await because it reads the
            // elapsedMillis that checkWorkStatus sets.
            var networkBean = checkNetwork()
            var floatingBean = checkFloatingWindow()
            // The array order fixes the row order: network, work, location, then overlay.
            beans = arrayOf(networkBean, workBean, locationBean, floatingBean)

            // Finishing at 100 over 1000 ms cancels any part of the 90% animation still running,
            // and the end callback then calls showResult.
            animateProgress(100F, 1000)
            findViewById<RecyclerView>(R.id.UI_Recycler).adapter?.notifyDataSetChanged()
        }


    }

    fun checkFloatingWindow(): SystemCheckBean{
        var state = OverlayPermissionUtils.hasPermission(this)
        return SystemCheckBean("悬浮窗", if(state) R.drawable.ic_check_pass else R.drawable.ic_check_warn, "悬浮窗状态", if(!state)"请到应用设置里开启悬浮窗权限" else null, if(state)"已开启" else "未开启", state)
    }

    suspend fun checkWorkStatus(): SystemCheckBean{
        var start = System.currentTimeMillis()
        var resp = API.checkWorkStatus(false)
        // A failed request records 0 rather than its elapsed time, so checkNetwork then rates a
        // failed request from the value 0.
        elapsedMillis = if(resp.isOk) (System.currentTimeMillis()-start).toInt() else 0
        var bean = resp.data
        // Passes only when the request succeeded and returned data with work set; a null body
        // counts as not working.
        var state = resp.isOk && (bean != null && bean.work)
        // There are three outcomes: a failed request gives "check failed" with a no-network tip, a
        // successful request that is not working gives "not on" with a tip, and working gives "on"
        // with no tip.
        return SystemCheckBean("开工", if(state) R.drawable.ic_check_pass else R.drawable.ic_check_warn, "开工状态", if(!resp.isOk) "无网络时无法检测开工状态" else if(!state) "开工后，系统才会派单" else null, if(!resp.isOk)"检测失败" else if(!state)"未开启" else "已开启", state)
    }

    fun checkNetwork(): SystemCheckBean{
        // The quality label and hint shown come entirely from the timing recorded by the work
        // status request.
        var networkQuality = NetworkQuality.fromValue(elapsedMillis)
        var state = NetworkQuality.isUsable(elapsedMillis)
        return SystemCheckBean("网络", if(state) R.drawable.ic_check_pass else R.drawable.ic_check_warn, "网络状况", networkQuality.hint, networkQuality.label, state)
    }

    suspend fun checkLocation(): SystemCheckBean{
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // With the GPS provider off, the point 0,0 is used instead of a real fix and goes through
        // the same LatLonUtils.isInvalid test.
        val location = if(!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) LatLng(0.0, 0.0) else LatLonUtils.getCurrentLocation(this)
        // Unlike the other checks, state here means failure, so the icons and the result flag are
        // inverted: the row passes when the location is not invalid.
        var state = LatLonUtils.isInvalid(location)
        return SystemCheckBean("定位", if(state) R.drawable.ic_check_warn else R.drawable.ic_check_pass, "有精确定位", if(state)"请到空旷地带或检查手机定位功能是否正常" else null, if(!state)"是" else "无", !state)
    }

    /**
     * Dispatches on the row title, so the strings here must match the titles built by the check
     * methods.
     */
    fun onItemClick(title: String){
        when(title){
            "网络" -> {
            };
            "开工" -> {
                checkSwitchWork()
            }
            "悬浮窗" -> {
                checkFloatingPermission()
            }
            "定位" -> {
                openAppSettings()
            }
        }
    }


    /**
     * Only moves forward: if the bar is already at or past the target, nothing happens and the
     * running animator keeps going. For example, at 95% a request for 90 returns at once.
     */
    fun animateProgress(newProgress: Float, duration: Long){
        var progressBar = findViewById<DonutProgress>(R.id.UI_Progress)
        var beginProgress = progressBar.progress
        if(beginProgress >= newProgress)
            return
        // Cancelling here keeps only one animator writing to the bar and the percentage text at a
        // time.
        animator?.cancel()
        animator = ValueAnimator.ofFloat(progressBar.progress, newProgress).apply {
            interpolator = FastOutSlowInInterpolator()
            this.duration = duration
            addUpdateListener {
                val value: Float = this.animatedValue as Float
                findViewById<TextView>(R.id.UI_Progress_Text).text = "${value.toInt()}%"
                findViewById<DonutProgress>(R.id.UI_Progress).progress = value
            }
            addListener(object: Animator.AnimatorListener{
                override fun onAnimationRepeat(animation: Animator){
                }

                override fun onAnimationEnd(animation: Animator){
                    // Only the run that reaches 100 shows the results, so the 0 to 90 run and any
                    // cancelled run do not.
                    if(findViewById<DonutProgress>(R.id.UI_Progress).progress == 100F){
                        showResult()
                    }
                }

                override fun onAnimationCancel(animation: Animator){
                }

                override fun onAnimationStart(animation: Animator){
                    // Only a run that begins at 0, which follows the reset in startCheck, puts the
                    // header back into its checking state.
                    if(findViewById<DonutProgress>(R.id.UI_Progress).progress == 0F){
                        resetProgressUi()
                    }
                }
            })
            start()
        }
    }

    /**
     * Holds the animator currently running so the next call or onDestroy can cancel it.
     */
    var animator: ValueAnimator? = null

    /**
     * Hides the completion label and the recheck button, and restores the primary-color header
     * while checks run.
     */
    fun resetProgressUi(){
            findViewById<TextView>(R.id.UI_Progress_Complete).visibility = View.GONE
            findViewById<Button>(R.id.UI_ReCheck).visibility = View.GONE
            findViewById<DonutProgress>(R.id.UI_Progress).finishedStrokeColor = this.getContextColor(R.color.colorPrimary)
            findViewById<TextView>(R.id.UI_Status).text = "当前无异常"
            findViewById<TextView>(R.id.UI_Status_Tips).text = "正在检测接单状态..."
            findViewById<TextView>(R.id.UI_Status_Tips).setTextColor(this.getContextColor(R.color.colorPrimary))
    }

    fun showResult(){
        findViewById<TextView>(R.id.UI_Progress_Complete).visibility = View.VISIBLE
        findViewById<Button>(R.id.UI_ReCheck).visibility = View.VISIBLE
        // Counts failing rows; if beans is null the count is 0 and the all-clear text is shown.
        var abnormalCount = beans?.filter { !it.result }?.size ?: 0
        if(abnormalCount > 0){
            findViewById<DonutProgress>(R.id.UI_Progress).finishedStrokeColor = this.getContextColor(R.color.colorAccent)
            // For example, two failures give "2项异常", with the color span applied from index 0 to 1
            // of that text.
            findViewById<TextView>(R.id.UI_Status).text = "${abnormalCount}项异常".applyColorSpan(this.getContextColor(R.color.colorAccent), 0, 1)
            findViewById<TextView>(R.id.UI_Status_Tips).text = "系统无法保障您的派单权益，请按异常提示进行调整"
            findViewById<TextView>(R.id.UI_Status_Tips).setTextColor(this.getContextColor(R.color.colorAccent))
        }else{
            findViewById<DonutProgress>(R.id.UI_Progress).finishedStrokeColor = this.getContextColor(R.color.colorPrimary)
            findViewById<TextView>(R.id.UI_Status).text = "当前无异常"
            findViewById<TextView>(R.id.UI_Status_Tips).text = "恭喜您的接单权益已受保障，请继续保持"
            findViewById<TextView>(R.id.UI_Status_Tips).setTextColor(this.getContextColor(R.color.main))
        }
    }

    override fun onDestroy(){
        // Cancelling stops update callbacks from writing to the views after the activity is
        // destroyed.
        animator?.cancel()
        animator = null
        super.onDestroy()
    }

    override fun onClick(v: View?){
        super.onClick(v)
        // The recheck button is the only view this activity registers, and a click restarts the
        // whole check.
        if(v == findViewById<Button>(R.id.UI_ReCheck)){
            startCheck()
        }
    }

    fun checkSwitchWork(){
        launch{
            // The checks are rerun only if the switch request succeeds; a failure leaves the
            // current results as they are.
            if(API.switchWork(1, true).isOk)
                startCheck()
        }
    }

    /**
     * Opens this app's details page in system settings, where the user can change location access;
     * the checks are not rerun on return.
     */
    fun openAppSettings() {
        val intent = Intent()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.data = Uri.fromParts("package", packageName, null)
        startActivity(intent)
    }

    fun checkFloatingPermission() {
        OverlayPermissionUtils.requestPermission(this, object : OverlayPermissionCallback {
            // Granting the permission reruns every check, while denying it only shows a toast and
            // leaves the list unchanged.
            override fun onResult(isOpen: Boolean) {
                if(isOpen){
                    startCheck()
                } else {
                    ToastUtil.showToast(this@SystemCheckActivity, "悬浮窗权限未开启")
                }
            }
        })
    }

}
