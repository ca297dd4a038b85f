/*
 * Tracks the device position through either the AMap client or Android's network location provider
 * and reports each fix to caller-supplied callbacks. The constructor reads the config (ttl, ttlb,
 * lbs), creates the notification channel, and sets up both the AMap client and the platform
 * listener. Callers register callbacks with setLocationListener and then call startLocation or
 * startOnce. When lbs is 1, AMap results go through handleAMapLocation; any other value routes
 * network fixes through onLocationChanged. Both paths update the shared companion currentLatLng
 * and state, then call onSuccess or onFailure followed by onFinish. startBackgroundLocation and
 * startForegroundLocation switch the interval only while running, and stop or destroy tear
 * everything down.
 */
package app.location

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import app.config.ResourcesConfigStore
import app.util.LatLonUtils
import app.util.LogUtil
import app.util.SavedStateStore
import app.util2.CoordinateConverter
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.maps.model.LatLng
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.main.HomeMapFragment
import com.talribex.distributionedition.service.PushHandlerService
import com.talribex.distributionedition.entity.ResourcesConfigBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * The mode defaults to high accuracy and is copied into every option that applyLocationOption
 * builds.
 */
open class LocationTracker(
    val context: Context,
    val mode: AMapLocationClientOption.AMapLocationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
) {

    /**
     * setLocationListener replaces all four callbacks together, and destroy clears them.
     */
    private var onSuccess: ((aMapLocation: AMapLocation) -> Unit)? = null
    private var onFailure: ((aMapLocation: AMapLocation) -> Unit)? = null
    private var onStart: (() -> Unit)? = null
    private var onFinish: (() -> Unit)? = null

    /**
     * Holds only the latest delayed network registration started by scheduleNetworkUpdates, so
     * stop can cancel it before it fires.
     */
    private var job: Job? = null

    /**
     * Set by startLocation and startOnce and cleared by stop; the background and foreground
     * switches do nothing while it is false.
     */
    private var running: Boolean = false

    /**
     * Empty until the first start, Ongoing after each start, then Success or Failure for each
     * result.
     */
    private var state = LocationState.Empty

    //前台刷新间隔
    var foregroundInterval: Long = 3000

    //后台刷新间隔
    var backgroundInterval: Long = 8000

    //渠道id
    private val channelId = "定位服务"

    //通知的id
    private val notificationId = 1

    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private var resourcesConfig: ResourcesConfigBean? = null

    /**
     * The last interval applied, and the default argument of startLocation.
     */
    private var period: Long = 0

    private var aMapClient: AMapLocationClient? = null
    private var locationManager: LocationManager? = null
    private var locationListener: LocationListener? = null

    init {
        // ResourcesConfigStore must return a config before construction, because the !! calls
        // below throw if it returns null.
        resourcesConfig = ResourcesConfigStore.getConfig()
        // The config gives seconds (defaults 7 and 20); the intervals here are milliseconds.
        foregroundInterval = resourcesConfig!!.ttl * 1000
        // Starting period at the foreground rate means a bare startLocation() polls at ttl
        // seconds, for example ttl 7 gives 7000 ms.
        period = foregroundInterval
        backgroundInterval = resourcesConfig!!.ttlb * 1000
        val mNotificationChannel = NotificationChannel(
            channelId,
            channelId,
            NotificationManager.IMPORTANCE_LOW
        )
        mNotificationChannel.enableLights(false)
        mNotificationChannel.enableVibration(false)
        mNotificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        mNotificationChannel.setShowBadge(false)

        // The channel must exist before buildNotification posts to channelId; low importance with
        // no lights, vibration or badge keeps the background notice quiet.
        notificationManager.createNotificationChannel(mNotificationChannel)

        aMapClient = AMapLocationClient(context)
        aMapClient!!.setLocationListener {
            handleAMapLocation(it)
        }
        val sp = context.applicationContext.getSharedPreferences(
            context.packageName,
            Context.MODE_PRIVATE
        )
        val editor = sp.edit()
        // Stores the time in epoch seconds in preferences named after the package;
        // onLocationChanged refreshes it on every network fix.
        editor.putLong("GPS_CYCLE_TIME", System.currentTimeMillis() / 1000)
        editor.apply()
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Used only on the path where lbs is not 1.
        locationListener = LocationListener { location ->
            onLocationChanged(location)
        }
    }

    /**
     * Removes any earlier registration so that changing the interval does not stack listeners,
     * then waits 1 s on the main thread and registers NETWORK_PROVIDER with minTime equal to
     * period and minDistance 0, so updates depend on time, not movement.
     */
    @SuppressLint("MissingPermission")
    fun scheduleNetworkUpdates(context: Context, period: Long) {
        this.period = period
        locationManager?.removeUpdates(locationListener!!)
        // 延迟一秒后改用网络定位; held in job, so stop() cancels a registration still pending
        job = GlobalScope.launch(Dispatchers.Main) {
            delay(1000)
            locationManager!!.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                period/*时间*/,
                0f,
                locationListener!!
            )
        }
    }

    /**
     * Only success is required, but every call overwrites all four callbacks, so any that are
     * omitted become null.
     */
    fun setLocationListener(
        success: (aMapLocation: AMapLocation) -> Unit,
        failure: ((aMapLocation: AMapLocation) -> Unit)? = null,
        start: (() -> Unit)? = null,
        finish: (() -> Unit)? = null
    ) {
        this.onSuccess = success
        this.onFailure = failure
        this.onStart = start
        this.onFinish = finish
    }


    /**
     * Stops any running AMap session first, so that the new option and interval take effect on a
     * clean restart.
     */
    fun startLocation(period: Long = this.period) {
        aMapClient?.stopLocation()
        this.running = true
        applyLocationOption(period)
        state = LocationState.Ongoing
        onStart?.invoke()
        // Only lbs == 1 selects AMap; every other value uses the platform network provider.
        if (resourcesConfig!!.lbs == 1) {
            aMapClient?.startLocation()
        } else {
            scheduleNetworkUpdates(context, period)
        }
    }

    /**
     * Always uses AMap whatever lbs is, in once mode with address lookup. Because
     * applyLocationOption(0) also sets period to 0, a later startLocation() with no argument runs
     * in once mode too.
     */
    fun startOnce() {
        aMapClient?.stopLocation()
        this.running = true
        applyLocationOption(0)
        state = LocationState.Ongoing
        onStart?.invoke()
        aMapClient?.startLocation()
    }

    /** Takes one fix (as [startOnce]); null when it fails. */
    suspend fun locate(): LatLng? = suspendCancellableCoroutine { cont ->
        setLocationListener({ cont.resume(LatLng(it.latitude, it.longitude)) }, { cont.resume(null) })
        // The callbacks set just above replace any earlier ones and clear start and finish, so the
        // first success or failure completes the suspension.
        startOnce()
    }

    /**
     * The callbacks are kept, so a later start delivers to them again.
     */
    fun stop() {
        this.running = false
        job?.cancel()
        aMapClient?.stopLocation()
        locationManager?.removeUpdates(locationListener!!)
    }

    /**
     * After this, aMapClient is null, so every AMap call made through ?. does nothing.
     */
    fun destroy() {
        stop()
        aMapClient?.disableBackgroundLocation(true)
        aMapClient?.onDestroy()
        onFailure = null
        onSuccess = null
        onStart = null
        onFinish = null
        aMapClient = null
    }

    private fun handleAMapLocation(aMapLocation: AMapLocation) {
        // Success needs LOCATION_SUCCESS and both coordinates non-zero, so a fix such as (0.0,
        // 116.4) is reported as Failure.
        if (aMapLocation.errorCode == AMapLocation.LOCATION_SUCCESS && aMapLocation.latitude != 0.0 && aMapLocation.longitude != 0.0) {
            state = LocationState.Success
            // currentLatLng lives in the companion, so it is shared by all instances, and the last
            // fix written wins.
            currentLatLng =
                LatLng(aMapLocation.latitude, aMapLocation.longitude)
            onSuccess?.invoke(aMapLocation)
            onFinish?.invoke()
        } else {
            state = LocationState.Failure
            onFailure?.invoke(aMapLocation)
            onFinish?.invoke()
        }
    }

    private fun onLocationChanged(location: Location) {
        // The platform fix is passed through wgs84ToGcj02 before anything is stored, so
        // currentLatLng and the reported location both carry the converted values.
        val latLng: LatLng = CoordinateConverter.wgs84ToGcj02(LatLng(location.latitude, location.longitude))
        currentLatLng = LatLng(latLng.latitude, latLng.longitude)
        // A network fix is a success, as an AMap one is.
        state = LocationState.Success
        // The callback receives a synthetic AMapLocation whose provider is the network provider
        // string and whose only set fields are latitude and longitude.
        onSuccess?.invoke(AMapLocation(LocationManager.NETWORK_PROVIDER).apply {
            latitude = latLng.latitude; longitude = latLng.longitude
        })
        onFinish?.invoke()
        // Launched on GlobalScope's default dispatcher, so the restore callback registered for
        // HomeMapFragment runs off the listener's thread, with location=true in the bundle.
        GlobalScope.launch {
            val bundle = Bundle()
            bundle.putBoolean("location", true)
            SavedStateStore.callbacks[HomeMapFragment::class.java.name]?.restore(bundle)
        }
        val sp = context.applicationContext.getSharedPreferences(
            context.packageName,
            Context.MODE_PRIVATE
        )
        val editor = sp.edit()
        editor.putLong("GPS_CYCLE_TIME", System.currentTimeMillis() / 1000)
        editor.apply()
    }

    companion object {

        /**
         * Null until the first successful fix from either path.
         */
        private var currentLatLng: LatLng? = null

        fun getLastLocation(): LatLng? {
            return currentLatLng
        }

        fun hasLocation(): Boolean {
            val myLocation = getLastLocation()
            // Needs a stored fix that also passes LatLonUtils.isInvalid as valid.
            return (myLocation != null && !LatLonUtils.isInvalid(myLocation))
        }

        // Property forms of the two functions above.
        val lastLocation: LatLng? @JvmName("lastLocation") get() = currentLatLng
        val hasLocation: Boolean get() = hasLocation()
    }

    /**
     * For example, 8000 gives continuous updates every 8000 ms without an address, while 0 gives a
     * single fix with an address.
     */
    private fun applyLocationOption(period: Long) {
        this.period = period
        aMapClient?.setLocationOption(
            AMapLocationClientOption().also { option ->
                option.locationMode = mode
                // 如果有地址信息，需要设置需要地址
                option.isNeedAddress = period == 0L
                // 如果需要持续定位，请设置定位间隔，单位为毫秒
                if (period > 0) {
                    option.interval = period
                } else {
                    // 如果需要单次定位，请设置单次定位
                    option.isOnceLocation = true
                }
            })
    }

    /**
     * The notification is attached first, so the restarted session runs as a foreground service
     * with that notice.
     */
    fun startBackgroundLocation() {
        if (running) {
            LogUtil.logInfo("启用后台定位")
            // The foreground notification is attached before restarting at backgroundInterval
            // (the config's ttlb seconds).
            aMapClient?.enableBackgroundLocation(
                notificationId,
                buildNotification()
            )
            aMapClient?.stopLocation()
            applyLocationOption(backgroundInterval)
            if (resourcesConfig!!.lbs == 1) {
                aMapClient?.startLocation()
            } else {
                scheduleNetworkUpdates(context, backgroundInterval)
            }
        }
    }

    fun startForegroundLocation() {
        if (running) {
            LogUtil.logInfo("启用前台定位")
            // Undoes enableBackgroundLocation before restarting at foregroundInterval.
            aMapClient?.disableBackgroundLocation(true)
            aMapClient?.stopLocation()
            applyLocationOption(foregroundInterval)
            if (resourcesConfig!!.lbs == 1) {
                aMapClient?.startLocation()
            } else {
                scheduleNetworkUpdates(context, foregroundInterval)
            }
        }
    }

    /**
     * Builds an ongoing notification with no timestamp; tapping it starts PushHandlerService with
     * PushChannel set to fg. Android 12 and later require an explicit mutability flag, hence
     * FLAG_IMMUTABLE there.
     */
    fun buildNotification(): Notification {
        val builder = NotificationCompat.Builder(context, channelId)
        builder.setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("正在后台定位中...")
            .setOngoing(true).setShowWhen(false).setAutoCancel(true).setNumber(0)
            .setContentIntent(
                PendingIntent.getService(
                    context,
                    162,
                    Intent(context, PushHandlerService::class.java).putExtra(
                        "PushChannel",
                        "fg"
                    ),
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        PendingIntent.FLAG_IMMUTABLE
                    } else {
                        PendingIntent.FLAG_ONE_SHOT
                    }
                )
            )
        return builder.build()
    }

    enum class LocationState {
        Empty,
        Ongoing,
        Success,
        Failure
    }

}
