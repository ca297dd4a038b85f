package permission

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.fragment.app.FragmentActivity
import callback.OverlayPermissionCallback

/** The overlay (draw over other apps) permission the floating windows need */
object OverlayPermissionUtils {
    fun hasPermission(context: Context): Boolean = Settings.canDrawOverlays(context)

    /** Opens this app's overlay settings page unless granted; [callback] gets whether it is on afterwards. */
    fun requestPermission(activity: Activity, callback: OverlayPermissionCallback) {
        if (hasPermission(activity)) return callback.onResult(true)
        (activity as FragmentActivity).addRequestFragment().startSettingsForResult(
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.packageName)),
            { callback.onResult(true) }, { callback.onResult(false) }
        )
    }
}

/** Another name callers use for [OverlayPermissionUtils] */
typealias FloatPermissionUtil = OverlayPermissionUtils
