/*
 * Shows an update dialog, downloads the new APK with Fuel, reports progress and opens the system
 * installer. showUpdateDialog asks for storage permission before it calls downloadApk. downloadApk
 * runs a main-thread coroutine that sets the shared downloading flag, so extra taps are refused,
 * and the flag is cleared when the job ends. When a button TextView is passed, progress and the
 * install or retry action stay on that button; otherwise notification id 0 shows progress and
 * completion, and its tap goes to PushHandlerService. Every download is written to update.apk in
 * the external cache dir.
 */
package app.util

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import com.talribex.distributionedition.R
import com.github.kittinunf.fuel.core.awaitResult
import com.github.kittinunf.fuel.core.deserializers.StringDeserializer
import com.github.kittinunf.fuel.httpDownload
import com.talribex.distributionedition.bean.VersionBean
import com.talribex.distributionedition.service.PushHandlerService
import java.io.File
import permission.PermissionHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.dialog.MessageDialog

/*
 * 应用程序更新检查
 */
var downloading = false

/**
 * 安装APK
 */
fun installApk(context: Context,target:File) {
    // Any exception from building the URI or starting the installer is caught and ignored, so
    // callers get no signal that installation did not start.
    try {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // The file is exposed through the provider whose authority is the package name plus
        // ".provider"; the read-grant flag added next lets the installer open that content URI.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".provider", target)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        context.startActivity(intent)
    } catch (e: java.lang.Exception) {
    }
}
/**
 * 显示版本更新提示
 */
fun showUpdateDialog(activity: FragmentActivity, versionInfo: VersionBean) {
    val messageDialog = MessageDialog(activity)
        .setTitle("发现新版本")
        .setSubtitle("版本号V${versionInfo.version}")
        .setContent(versionInfo.content, gravity = Gravity.START or Gravity.CENTER_VERTICAL)

    // With both disabled, the dialog closes only through its own buttons; in the forced branch no
    // button dismisses it, so it stays up for retries.
    messageDialog.setCanceledOnTouchOutside(false)
    messageDialog.setCancelable(false)

    // A normal update gets two buttons, and each dismisses the dialog before acting.
    if(!versionInfo.forceUpdate){//非强更
        messageDialog.setLeftButton("稍后再说") {
            dismiss()
        }
        messageDialog.setRightButton("立即更新") {
            dismiss()
            fun onError(){
                ToastUtil.showToast(activity,"下载失败")
            }
            // The trailing block runs only once the permission is granted; denial or
            // never-ask-again calls the local onError, which shows a toast.
            PermissionHelper.requestPermissions(activity, *arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                rationale = ActionClose.instance,
                onDenied = StorageDeniedAction(::onError,activity),
                onNeverAskAgain = PermissionDeniedAction(::onError,activity)
            ) {
                if(downloading){
                    ToastUtil.showToast(activity,"正在下载中")
                    return@requestPermissions
                }
                // No TextView is passed, so progress and the install prompt go to notifications.
                downloadApk(activity.applicationContext,versionInfo)
            }
        }
    }else {//强更
        // For a forced update, ev is the clicked button, and it is handed to downloadApk to carry
        // progress; onError re-enables it and relabels it for a retry.
        messageDialog.setRightButton("立即更新") { ev ->
            fun onError(){
                ToastUtil.showToast(activity,"下载失败")
                ev.setEnabled(true)
                ev.setText("重新下载")
            }
            PermissionHelper.requestPermissions(activity, *arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                rationale = ActionClose.instance,
                onDenied = StorageDeniedAction(::onError,activity),
                onNeverAskAgain = PermissionDeniedAction(::onError,activity)
            ) {
                if(downloading){
                    ToastUtil.showToast(activity,"正在下载中")
                    return@requestPermissions
                }
                downloadApk(activity.applicationContext,versionInfo,ev)
            }
        }
    }

    messageDialog.show()
}

/**
 * 下载apk
 */
fun downloadApk(context: Context, versionInfo: VersionBean,textView: TextView?=null) {
    // GlobalScope is not tied to the activity, so the download continues after the dialog or
    // activity is gone.
    val job = GlobalScope.launch(Dispatchers.Main) {
        ToastUtil.showToast(context,"下载中...")
        // The flag becomes true only when this block starts running on the main thread, not at
        // launch.
        downloading = true
        textView?.let {
            it.isEnabled = false
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "下载服务"
        val channel = NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW)
        channel.enableLights(true)
        channel.enableVibration(true)
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        channel.setShowBadge(true)
        // Registering the same channel id on every download does not duplicate it; the existing
        // channel is kept.
        manager.createNotificationChannel(channel)

        // A fixed path, so each download overwrites the previous update.apk.
        val target=  File(context.externalCacheDir, "update.apk")

        val download = versionInfo.link.httpDownload()
            .fileDestination { _, _ -> target }
            .progress { readBytes, totalBytes ->
                val progress=(readBytes.toFloat() / totalBytes * 100).toInt()
                // Example: 5,242,880 of 20,971,520 bytes read gives 25. When a button is present,
                // only its label changes and no progress notification is posted.
                if(textView!=null){
                    // Fuel reports progress on its download thread; the label changes on the UI thread.
                    textView.post { textView.text="已下载$progress%" }
                    return@progress
                }
                showDownloadProgressNotification(context,manager,channelId,target,versionInfo, progress)
            }

        // The file body is written through fileDestination; the awaited result only tells success
        // from failure.
        val result = withContext(Dispatchers.IO) {
            download.awaitResult(StringDeserializer(Charsets.UTF_8))
        }
        // This clears the progress notification that shares id 0 before the final state is shown.
        manager.cancel(0)
        // On success the installer is launched at once. The button, or a 100% notification, also
        // lets the user launch it again later.
        result.fold({
            if(textView!=null){
                textView.isEnabled = true
                textView.text="点击安装"

                textView.setOnClickListener {
                    installApk(context,target)
                }
            }else{
                showDownloadProgressNotification(context,manager,channelId,target,versionInfo, 100)
            }
            installApk(context,target)
        }, {
            it.printStackTrace()
            ToastUtil.showToast(context,"下载失败")
            textView?.let {
                it.isEnabled = true
                it.text = "重新下载"
            }
            // The failure notification is posted even when a button exists.
            showDownloadFailedNotification(context,manager,channelId,versionInfo)
        })
    }

    // This runs on success, failure or cancellation, so the flag is always reset.
    job.invokeOnCompletion {
        downloading = false
    }
}

/**
 * 下载失败通知栏
 */
@SuppressLint("LaunchActivityFromNotification")
fun showDownloadFailedNotification(context: Context, notificationManager: NotificationManager, channelId: String, versionInfo: VersionBean) {
    // Tapping starts PushHandlerService with channel "download" and the VersionBean, so the
    // download can start again. Request code 0xA5 differs from the install intent's 0xA4, so the
    // two pending intents stay separate.
    val notificationBuilder = NotificationCompat.Builder(context, channelId)
    notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle("版本更新V${versionInfo.version}")
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
        .setAutoCancel(true)
        .setContentText("下载失败，点击重新下载")
        .setContentIntent(
            PendingIntent.getService(
                context,
                0x000000A5,
                Intent(context, PushHandlerService::class.java)
                    .putExtra("PushChannel", "download")
                    .putExtra("data", versionInfo),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
    // Id 0 is the same id the progress notification uses, so this replaces it.
    notificationManager.notify(0, notificationBuilder.build())
}

/**
 * 显示下载进度通知栏
 */
@SuppressLint("LaunchActivityFromNotification")
fun showDownloadProgressNotification(
    context: Context,
    notificationManager: NotificationManager,
    channelId: String,
    target: File,
    versionInfo: VersionBean,
    progress: Int,
) {
    val notificationBuilder = NotificationCompat.Builder(context, channelId)
    notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle("版本更新V${versionInfo.version}")
        .setProgress(100, progress, false)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
        .setAutoCancel(true)
    // Only the 100% state gets a tap action: it starts PushHandlerService with channel "install"
    // and the APK File as data.
    if (progress == 100) {
        notificationBuilder.setContentText("下载完成，点击安装")
        notificationBuilder.setContentIntent(
            PendingIntent.getService(
                context,
                0x000000A4,
                Intent(context, PushHandlerService::class.java)
                    .putExtra("PushChannel", "install")
                    .putExtra("data", target),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
    } else {
        notificationBuilder.setContentText("下载中$progress%")
    }

    notificationManager.notify(0, notificationBuilder.build())
}
