package app.util

import android.content.Context
import android.provider.Settings
import android.telephony.TelephonyManager

/**
 * 获取设备唯一标识符
 * 优先考虑使用IMEI，如果获取失败则使用Android ID
 */
fun getDeviceIdentifier(context: Context): String = try {
    val manager = context
        .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    // Android ID is used when deviceId is null or can't be read, such as with a denied permission.
    if (manager.deviceId != null) {
        manager.imei
    } else {
        Settings.Secure.getString(context.applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
    }
} catch (_: Exception) {
    Settings.Secure.getString(context.applicationContext.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
