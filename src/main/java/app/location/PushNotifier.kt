/*
 * Turns incoming push and socket messages into sounds, in-app dialogs, system notifications,
 * navigation intents and refresh signals. sendNotification is the main path. It plays the sound
 * and builds a target Intent with buildOrderIntent. It then shows a dialog over the current
 * CoroutineActivity or, when there is none, posts a notification on the channel that
 * createNotificationChannel registers. Last, it acknowledges the message through
 * API.messageReceive. Screens and services are reached through callbacks in SavedStateStore keyed
 * by class name, so a target reacts only while its callback is registered.
 */
package app.location

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.util.SavedStateStore
import app.util.getCurrentActivity
import event.BusEvent
import event.EventType
import com.quadera.lib.activity.CoroutineActivity
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.main.MainActivity
import com.talribex.distributionedition.activity.order.detail.OrderDetailActivity
import com.talribex.distributionedition.activity.order.manager.OrderManagerFragment
import com.talribex.distributionedition.bean.SendOrderBean
import com.talribex.distributionedition.bean.SocketReceiveBean
import com.talribex.distributionedition.entity.SocketBean
import com.talribex.distributionedition.request.API
import com.talribex.distributionedition.request.gson
import com.talribex.distributionedition.service.PushHandlerService
import com.talribex.distributionedition.service.SoundService
import data.DataCleaner
import dialog.CustomDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

object PushNotifier {
    /**
     * Counter shared by every system notification. Each notification uses the current value as
     * both its PendingIntent request code and its notification id, then the counter moves up by
     * one. For example, with 0 stored, both are 0 and 1 is left for the next message.
     */
    @JvmField
    var notificationId = 0

    // ---------------------------------------------------------
    // Intent：通知点击后的跳转逻辑
    // ---------------------------------------------------------
    fun buildOrderIntent(context: Context, socketReceiveBean: SocketReceiveBean): Intent? {
        Log.e("TAG", "PushActivity socketReceiveBean --  $socketReceiveBean")

        // A false action yields null. startIntent ignores null, so a dialog's confirm button then
        // does nothing.
        if (!socketReceiveBean.action) return null

        // Only the two listed type strings produce an Intent. Any other type returns null.
        return when (socketReceiveBean.type) {

            "order_status_modify" -> {
                // A null data field throws here because of the non-null assertion. A JSON null
                // instead returns a blank Intent with no component and no orderCode.
                if (socketReceiveBean.data!!.isJsonNull) return Intent()

                val order = gson.fromJson(
                    socketReceiveBean.data,
                    SocketReceiveBean.Order::class.java
                )

                // 触发订单详情界面刷新
                GlobalScope.launch {
                    // Each refresh runs on GlobalScope's default dispatcher with an empty Bundle,
                    // so it works only as a signal. If no callback is registered, nothing is kept
                    // for later. These coroutines are not ordered against each other or against
                    // the returned Intent.
                    val bundle = Bundle()
                    SavedStateStore.callbacks[OrderDetailActivity::class.java.name]?.restore(bundle)
                }

                GlobalScope.launch {
                    val bundle = Bundle()
                    SavedStateStore.callbacks[OrderManagerFragment::class.java.name]?.restore(bundle)
                }

                Intent().apply {
                    component = ComponentName(context.packageName, OrderDetailActivity::class.java.name)
                    // NEW_TASK is needed because the context may be an application or service
                    // context rather than an Activity.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    putExtra("orderCode", order.orderCode)
                }
            }

            "android" -> Intent().apply {
                // Opens MainActivity with no extras and fires no refresh callbacks.
                component = ComponentName(context.packageName, MainActivity::class.java.name)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }

            else -> null
        }
    }


    /**
     * Mirrors the order_status_modify branch of buildOrderIntent for SocketBean. Here data is a
     * String, so an empty string takes the place of the JSON-null check. There is no "android"
     * branch, so that type returns null here.
     */
    fun buildSocketOrderIntent(context: Context, socketBean: SocketBean): Intent? {
        if (!socketBean.action) return null
        return when (socketBean.type) {
            "order_status_modify" -> {
                if (socketBean.data!!.isEmpty()) return Intent()

                val order = gson.fromJson(
                    socketBean.data,
                    SocketReceiveBean.Order::class.java
                )

                // 触发订单详情界面刷新
                GlobalScope.launch {
                    val bundle = Bundle()
                    SavedStateStore.callbacks[OrderDetailActivity::class.java.name]?.restore(bundle)
                }

                GlobalScope.launch {
                    val bundle = Bundle()
                    SavedStateStore.callbacks[OrderManagerFragment::class.java.name]?.restore(bundle)
                }

                Intent().apply {
                    component = ComponentName(context.packageName, OrderDetailActivity::class.java.name)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    putExtra("orderCode", order.orderCode)
                }
            }
            else -> null
        }
    }

    // ---------------------------------------------------------
    // 启动 Activity（如通知点击后）
    // ---------------------------------------------------------
    fun startIntent(context: Context?, intent: Intent?) {
        // Does nothing if either argument is null.
        if (intent != null && context != null) context.startActivity(intent)
    }

    // ---------------------------------------------------------
    // 创建通知通道（适配 Android 8.0+）
    // ---------------------------------------------------------
    fun createNotificationChannel(context: Context) {
        val notificationManager = NotificationManagerCompat.from(context)
        // Id and name are the same string, the id sendNotification posts on. Recreating an
        // existing channel keeps the user's settings. NotificationChannel needs API 26+.
        val channel = NotificationChannel(
            context.getString(R.string.push_service),
            context.getString(R.string.push_service),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            // Lights, vibration and lockscreen visibility apply only when the channel is first
            // created. Changing them here does not reach devices that already have the channel.
            enableLights(true)
            enableVibration(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setShowBadge(true)
        }
        notificationManager.createNotificationChannel(channel)
    }

    // ---------------------------------------------------------
    // 处理新订单：播放声音 + 通知 MainActivity + 广播事件
    // ---------------------------------------------------------
    fun handleNewOrder(bean: SocketReceiveBean) {
        // Sound starts first, before the MainActivity signal and the bus event.
        playSound(bean.sound)

        // 通知 MainActivity；尚无接收者时暂存 Bundle
        GlobalScope.launch(Dispatchers.Main) {
            val bundle = Bundle()
            val name = MainActivity::class.java.name
            val receiver = SavedStateStore.callbacks[name]
            // With no receiver (not yet registered, or stopped) the Bundle is kept for the next
            // register.
            if (receiver != null) {
                receiver.restore(bundle)
            } else if (bundle != SavedStateStore.savedBundles[name]) {
                SavedStateStore.savedBundles[name] = bundle
            }
        }

        // 广播事件（让 Activity/Fragment 更新 UI）
        val event = BusEvent(
            EventType.START_NEW_ORDERS,
            gson.fromJson(
                bean.data,
                SendOrderBean::class.java
            ).orderCode
        )
        // If bean.data fails to parse, the exception is thrown before this post. The sound and the
        // MainActivity signal have already been started by then.
        EventBus.getDefault().post(event)
    }


    // ---------------------------------------------------------
    // 播放通知声音（根据 sound 名称切换）
    // ---------------------------------------------------------
    fun playSound(sound: String?) {
        if (!sound.isNullOrEmpty()) {
            GlobalScope.launch {
                val bundle = Bundle()
                // Keeps the text before the first dot, so "order.mp3" becomes "order". A null or
                // empty sound sends a Bundle with no "sound" key.
                bundle.putString("sound", sound.split(".")[0])
                SavedStateStore.callbacks[SoundService::class.java.name]?.restore(bundle)
            }
        }else{
            GlobalScope.launch {
                val bundle = Bundle()
                SavedStateStore.callbacks[SoundService::class.java.name]?.restore(bundle)
            }
        }
    }

    // ---------------------------------------------------------
    // 发送订单通知：前台有页面时弹窗，否则走系统通知栏
    // ---------------------------------------------------------
    @SuppressLint("LaunchActivityFromNotification")
    fun sendNotification(context: Context, bean: SocketReceiveBean) {
        DataCleaner.cleanUp(bean)
        Log.e("sendNotification", "通知来了......")
        playSound(bean.sound)

        // The Intent is built before either branch so the dialog and the notification share it.
        // Building it also fires the order refresh callbacks, even if nothing is shown.
        val intent = buildOrderIntent(context, bean)
        // launch returns a non-null Job, so the notification branch runs only when the current
        // activity is missing or is not a CoroutineActivity.
        val activity = getCurrentActivity() as? CoroutineActivity
        activity?.launch(Dispatchers.Main) {
            val dialog = CustomDialog(activity).setContentView(R.layout.dialog_pop_notice)
            dialog.findViewById<TextView>(R.id.titleTv).text = bean.title
            dialog.findViewById<TextView>(R.id.contentTv).text = bean.content
            dialog.setConfirmListener(View.OnClickListener {
                // Looks up the current activity again at click time and does not reuse the one
                // captured when the dialog opened.
                startIntent(getCurrentActivity(), intent)
            })
            dialog.show()
        } ?: run {
            // Must equal the channel id used in createNotificationChannel, or the notification is
            // not shown on API 26+.
            val channelId = context.getString(R.string.push_service)

            val builder = NotificationCompat.Builder(context, channelId).apply {
                setSmallIcon(R.mipmap.ic_launcher)
                setContentTitle(bean.title)
                setContentText(bean.content)
                setPriority(NotificationCompat.PRIORITY_HIGH)

                setOngoing(false)
                setDefaults(Notification.DEFAULT_ALL)
                setAutoCancel(true)
                // This local name shadows the outer intent, and the outer value becomes the "data"
                // extra. Android 12 blocks activity starts from notification trampolines, so from
                // S onward the tap opens MainActivity directly. Older versions route the tap
                // through PushHandlerService.
                val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    Intent(context, MainActivity::class.java)
                        .putExtra("PushChannel", "um")
                        .putExtra("data", intent)
                } else {
                    Intent(context, PushHandlerService::class.java)
                        .putExtra("PushChannel", "um")
                        .putExtra("data", intent)
                }
                setContentIntent(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // The request code is this notification's id, so each notification keeps
                        // its own PendingIntent and extras.
                        PendingIntent.getActivity(
                            context,
                            notificationId,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                    } else {
                        PendingIntent.getService(
                            context,
                            notificationId,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                    }
                )
            }

            with(NotificationManagerCompat.from(context)) {
                // 每条通知使用自增 id，避免覆盖之前的通知
                notify(notificationId++, builder.build())
            }
        }
        // The receipt is acknowledged on IO whichever branch ran.
        GlobalScope.launch(Dispatchers.IO) { API.messageReceive(bean.msgId, false) }
    }


    /**
     * Parses data into a SendOrderBean and hands it to PushHandlerService under the "order"
     * channel. Any exception, whether from parsing or from startService, is printed and skips the
     * sound. The acknowledgement below still runs.
     */
    fun startOrderService(context: Context, bean: SocketReceiveBean) {
        try {
            val data = gson.fromJson(
                bean.data,
                SendOrderBean::class.java
            )
            context.startService(
                Intent(context, PushHandlerService::class.java)
                    .putExtra("PushChannel", "order")
                    .putExtra("data", data)
            )
            playSound(bean.sound)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        GlobalScope.launch(Dispatchers.IO) { API.messageReceive(bean.msgId, false) }
    }
}
