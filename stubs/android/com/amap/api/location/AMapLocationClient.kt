// Stand-in for AMap location SDK (com.amap.api.location): not served here; only the members this app calls.
package com.amap.api.location

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper

/**
 * Reports the position the run sets, as no positioning service can be reached here: the System
 * property `amap.location` = "lat,lng[,adCode[,city[,district]]]" (GCJ-02 degrees). It is read
 * at each fix, so a run can move the rider. Unset, every fix fails with a non-zero errorCode.
 * Fixes are delivered on the main looper: once, or every `interval` ms until stopped.
 */
class AMapLocationClient(context: Context) {
    private val context = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    private var listener: AMapLocationListener? = null
    private var option = AMapLocationClientOption()
    private var notificationId = 0
    var isStarted = false; private set
    private val tick = object : Runnable {
        override fun run() {
            if (option.isOnceLocation) isStarted = false else handler.postDelayed(this, option.interval)
            listener?.onLocationChanged(locate())
        }
    }

    fun setLocationListener(listener: AMapLocationListener) { this.listener = listener }
    fun setLocationOption(option: AMapLocationClientOption) { this.option = option }

    fun startLocation() {
        handler.removeCallbacks(tick)
        isStarted = true
        handler.post(tick)
    }

    fun stopLocation() {
        isStarted = false
        handler.removeCallbacks(tick)
    }

    fun onDestroy() {
        stopLocation()
        listener = null
    }

    /** The SDK keeps locating from a foreground service with this notification; here the notification is shown. */
    fun enableBackgroundLocation(notificationId: Int, notification: Notification) {
        this.notificationId = notificationId
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(notificationId, notification)
    }

    fun disableBackgroundLocation(removeNotification: Boolean) {
        if (removeNotification && notificationId != 0)
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(notificationId)
    }

    private fun locate(): AMapLocation {
        val fields = System.getProperty(PROPERTY)?.split(',')?.map { it.trim() }.orEmpty()
        val lat = fields.getOrNull(0)?.toDoubleOrNull()
        val lng = fields.getOrNull(1)?.toDoubleOrNull()
        return AMapLocation("amap").apply {
            if (lat == null || lng == null) {
                errorCode = AMapLocation.ERROR_CODE_FAILURE_NOWIFIANDAP
                errorInfo = "定位失败: no position set ($PROPERTY)"
                return@apply
            }
            latitude = lat
            longitude = lng
            time = System.currentTimeMillis()
            // The address (adCode, city, district) comes only when the option asks for it.
            if (option.isNeedAddress) {
                adCode = fields.getOrElse(2) { "" }
                city = fields.getOrElse(3) { "" }
                district = fields.getOrElse(4) { "" }
            }
        }
    }

    companion object {
        const val PROPERTY = "amap.location"
        var apiKey: String? = null; private set
        var isPrivacyShown = false; private set
        var isPrivacyAgreed = false; private set

        @JvmStatic
        fun setApiKey(key: String?) { apiKey = key }

        @JvmStatic
        fun updatePrivacyShow(context: Context, isContains: Boolean, isShow: Boolean) { isPrivacyShown = isContains && isShow }

        @JvmStatic
        fun updatePrivacyAgree(context: Context, isAgree: Boolean) { isPrivacyAgreed = isAgree }
    }
}

fun interface AMapLocationListener {
    fun onLocationChanged(location: AMapLocation)
}

class AMapLocation(provider: String) : Location(provider) {
    var errorCode = LOCATION_SUCCESS
    var errorInfo = "success"
    var adCode = ""
    var city = ""
    var district = ""

    companion object {
        const val LOCATION_SUCCESS = 0
        const val ERROR_CODE_FAILURE_NOWIFIANDAP = 13
    }
}

class AMapLocationClientOption {
    var locationMode = AMapLocationMode.Hight_Accuracy
    var isNeedAddress = true
    var interval = 2000L
    var isOnceLocation = false

    enum class AMapLocationMode { Battery_Saving, Device_Sensors, Hight_Accuracy }
}
