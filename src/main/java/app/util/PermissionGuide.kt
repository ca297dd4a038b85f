/*
 * Shows guidance dialogs when camera permission, coarse location permission, the GPS provider or
 * notifications are off, and checks whether whole permission groups are granted. Each show
 * function tests its condition together with a top-level flag and clears the flag before building
 * a MessageDialog. The dialog's left button goes to a shared dismiss action, and its right button
 * goes to a local class that dismisses the dialog and opens a settings screen. The flags live for
 * the whole process, so a dialog whose flag is cleared stays hidden until something sets that flag
 * back to true.
 */
package app.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import android.widget.TextView
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.dialog.MessageDialog

// Each flag is true while its dialog may still be shown
var notificationDialogShown = true
/**
 * Private, and nothing in this file sets it back to true, so the coarse-location dialog appears at
 * most once per process; the Activity and Fragment variants share it, so showing one suppresses
 * the other.
 */
private var coarseLocationDialogShown = true
/**
 * Private and never set back to true here, so the GPS dialog appears at most once per process.
 */
private var gpsDialogShown = true
/**
 * Set back to true by either camera dialog button or by setCameraDialogShown, so unlike the
 * location flags this dialog can reappear.
 */
private var cameraDialogShown = true

/**
 * Lets callers re-arm (true) or suppress (false) the camera dialog without showing anything.
 */
fun setCameraDialogShown(shown: Boolean) {
    cameraDialogShown = shown
}

/**
 * Shows the dialog only if CAMERA is denied and the flag is true; e.g. the first denied call shows
 * it, and a second call before either button is tapped returns silently because the flag is
 * already false.
 */
fun Activity.showCameraPermissionDialog() {
    val hasPermission =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
    if (cameraDialogShown && hasPermission == PackageManager.PERMISSION_DENIED) {
        // Cleared before the dialog is built, so repeated calls while it is open don't stack
        // another dialog.
        cameraDialogShown = false
        class CameraSettingsDialog : (MessageDialog, TextView) -> Unit {
            override fun invoke(dialog: MessageDialog, view: TextView) {
                onClick(dialog, view)
            }

            fun onClick(dialog: MessageDialog, view: TextView) {
                // Re-arms the flag, so a later call can prompt again if the user comes back from
                // settings with the permission still off.
                cameraDialogShown = true
                dialog.dismiss()
                // Opens this app's details page in system settings; any exception from building or
                // launching the intent is caught and ignored, so the click does not propagate an
                // error.
                try {
                    val intent = Intent()
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                    // The "package" scheme URI names which app's details page the settings screen
                    // shows.
                    intent.data = Uri.fromParts("package", this@showCameraPermissionDialog.packageName, null)
                    this@showCameraPermissionDialog.startActivity(intent)
                } catch (e: Exception) {
                }
            }
        }

        MessageDialog(this).apply {
            setContent("检测到相机功能已关闭，无法获取拍照功能")
            // The left button uses DismissResetAction, which also re-arms the camera flag.
            setLeftButton("稍后再说", DismissResetAction.instance)
            setRightButton("前往打开", CameraSettingsDialog())
            show()
        }
    }
}

fun Activity.showLocationServiceDialog() {
    val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // Only the GPS provider is checked, so a device with only network location enabled still
    // counts as off.
    if (gpsDialogShown && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        gpsDialogShown = false
        class GpsSettingsDialog : (MessageDialog, TextView) -> Unit {
            override fun invoke(dialog: MessageDialog, view: TextView) {
                onClick(dialog, view)
            }

            fun onClick(dialog: MessageDialog, view: TextView) {
                dialog.dismiss()
                try {
                    // Opens the device-wide location toggle rather than the app details page,
                    // because this dialog is about the location service, not the app's permission.
                    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    this@showLocationServiceDialog.startActivity(intent)
                } catch (e: Exception) {
                }
            }
        }

        MessageDialog(this).apply {
            setContent("检测到定位功能已关闭，无法获取位置信息")
            // DismissGpsAction only dismisses, so the GPS flag stays false afterwards.
            setLeftButton("稍后再说", DismissGpsAction.instance)
            setRightButton("前往打开", GpsSettingsDialog())
            show()
        }
    }
}

fun Activity.showCoarseLocationDialog() {
    val permission =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
    // Only ACCESS_COARSE_LOCATION is tested; the fine permission does not affect whether this
    // dialog appears.
    if (coarseLocationDialogShown && permission == PackageManager.PERMISSION_DENIED) {
        coarseLocationDialogShown = false
        class LocationSettingsDialog : (MessageDialog, TextView) -> Unit {
            override fun invoke(dialog: MessageDialog, view: TextView) {
                onClick(dialog, view)
            }

            fun onClick(dialog: MessageDialog, view: TextView) {
                dialog.dismiss()
                try {
                    val intent = Intent()
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                    intent.data = Uri.fromParts("package", this@showCoarseLocationDialog.packageName, null)
                    this@showCoarseLocationDialog.startActivity(intent)
                } catch (e: Exception) {
                }
            }
        }

        MessageDialog(this).apply {
            setContent("检测到定位权限未打开，无法获取信息，将会影响骑手派单系统，请优先打开")
            setLeftButton("稍后再说", DismissLocationAction.instance)
            setRightButton("前往打开", LocationSettingsDialog())
            show()
        }
    }
}

/**
 * The permission check, package name and launch use the passed context, so the settings page
 * opens even when the Fragment is detached.
 */
fun Fragment.showFragmentLocationDialog(context: Context) {
    val permission =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
    // Uses the same coarseLocationDialogShown flag as showCoarseLocationDialog.
    if (coarseLocationDialogShown && permission == PackageManager.PERMISSION_DENIED) {
        coarseLocationDialogShown = false
        class FragmentLocationSettingsDialog : (MessageDialog, TextView) -> Unit {
            override fun invoke(dialog: MessageDialog, view: TextView) {
                onClick(dialog, view)
            }

            fun onClick(dialog: MessageDialog, view: TextView) {
                dialog.dismiss()
                try {
                    val intent = Intent()
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                    intent.data = Uri.fromParts("package", context.packageName, null)
                    // Launched from the passed context rather than the Fragment, so the NEW_TASK
                    // flag lets it start even when the context is not an Activity.
                    context.startActivity(intent)
                } catch (e: Exception) {
                }
            }
        }

        MessageDialog(context).apply {
            setContent("检测到定位权限未打开，无法获取信息，将会影响骑手派单系统，请优先打开")
            setLeftButton("稍后再说", DismissFragmentLocationAction.instance)
            setRightButton("前往打开", FragmentLocationSettingsDialog())
            show()
        }
    }
}

/**
 * Returns the current notification state whether or not a dialog appears; with isShowDialog false
 * it is a pure check. E.g. notifications are off and the flag is true: the first call shows the
 * dialog and returns false, and a second call returns false with no dialog.
 */
fun Activity.checkNotificationPermission(isShowDialog: Boolean = true): Boolean {
    val hasPermission = NotificationManagerCompat.from(this).areNotificationsEnabled()
    // The flag is public and is only cleared here, so re-arming the dialog is left to code outside
    // this file.
    if (!hasPermission && isShowDialog && notificationDialogShown) {
        notificationDialogShown = false
        class NotificationSettingsDialog : (MessageDialog, TextView) -> Unit {
            override fun invoke(dialog: MessageDialog, view: TextView) {
                onClick(dialog, view)
            }

            fun onClick(dialog: MessageDialog, view: TextView) {
                dialog.dismiss()
                try {
                    val intent = Intent()
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                    intent.data = Uri.fromParts("package", this@checkNotificationPermission.packageName, null)
                    this@checkNotificationPermission.startActivity(intent)
                } catch (e: Exception) {
                    // Unlike the other dialogs, a failed launch tells the user to open
                    // notification management by hand.
                    ToastUtil.showToast(this@checkNotificationPermission, "跳转应用设置页面失败，请手动前往通知管理开启")
                }
            }
        }

        MessageDialog(this).apply {
            setContent("检测到通知权限未打开，无法接收到通知")
            setLeftButton("稍后再说", DismissNotificationAction.instance)
            setRightButton("前往打开", NotificationSettingsDialog())
            show()
        }
    }
    return hasPermission
}

/**
 * Group meant for hasAllPermissions; both entries must be granted for a true result.
 */
val locationPermissions = arrayOf(
    Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.ACCESS_FINE_LOCATION
)
val storagePermissions = arrayOf(
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.WRITE_EXTERNAL_STORAGE
)

/**
 * True only when every permission is granted; an empty array yields true because all on an empty
 * array is true.
 */
fun Activity.hasAllPermissions(permissions: Array<String>): Boolean {
    return permissions.all {
        ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
    }
}

/**
 * Same check as hasAllPermissions, for callers that hold only a Context.
 */
fun hasAllPermissionsInContext(context: Context, permissions: Array<String>): Boolean {
    return permissions.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
}

/**
 * Left-button action for the camera dialog; it is stateless, so one shared instance serves every
 * dialog.
 */
private class DismissResetAction : (MessageDialog, TextView) -> Unit {
    override fun invoke(dialog: MessageDialog, view: TextView) {
        onClick(dialog, view)
    }

    fun onClick(dialog: MessageDialog, view: TextView) {
        // Re-arms before dismissing, so choosing "later" still lets the camera dialog show on the
        // next call.
        cameraDialogShown = true
        dialog.dismiss()
    }

    companion object {
        val instance = DismissResetAction()
    }
}

private class DismissGpsAction : (MessageDialog, TextView) -> Unit {
    override fun invoke(dialog: MessageDialog, view: TextView) {
        onClick(dialog, view)
    }

    /**
     * Only dismisses; the GPS flag stays cleared.
     */
    fun onClick(dialog: MessageDialog, view: TextView) {
        dialog.dismiss()
    }

    companion object {
        val instance = DismissGpsAction()
    }
}

private class DismissLocationAction : (MessageDialog, TextView) -> Unit {
    override fun invoke(dialog: MessageDialog, view: TextView) {
        onClick(dialog, view)
    }

    /**
     * Only dismisses; the coarse-location flag stays cleared.
     */
    fun onClick(dialog: MessageDialog, view: TextView) {
        dialog.dismiss()
    }

    companion object {
        val instance = DismissLocationAction()
    }
}

private class DismissFragmentLocationAction : (MessageDialog, TextView) -> Unit {
    override fun invoke(dialog: MessageDialog, view: TextView) {
        onClick(dialog, view)
    }

    /**
     * Only dismisses; the shared coarse-location flag stays cleared for both variants.
     */
    fun onClick(dialog: MessageDialog, view: TextView) {
        dialog.dismiss()
    }

    companion object {
        val instance = DismissFragmentLocationAction()
    }
}

private class DismissNotificationAction : (MessageDialog, TextView) -> Unit {
    override fun invoke(dialog: MessageDialog, view: TextView) {
        onClick(dialog, view)
    }

    /**
     * Only dismisses; notificationDialogShown stays false until outside code resets it.
     */
    fun onClick(dialog: MessageDialog, view: TextView) {
        dialog.dismiss()
    }

    companion object {
        val instance = DismissNotificationAction()
    }
}
