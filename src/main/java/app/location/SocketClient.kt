/*
 * Reports this device's location and app state over a WebSocket and routes incoming messages. The
 * constructor builds two reusable outgoing messages from the current user and package version, and
 * each send overwrites only their changing fields before serializing with gson. Opening the
 * connection sends location at once. Each incoming text can first trigger a GPS restart event, and
 * is then parsed and dispatched by type. A close asks the registered listener to schedule a
 * reconnect, and that listener is set through connectWithListener.
 */
package app.location

import android.content.Context
import event.BusEvent
import event.EventType
import com.google.gson.JsonSyntaxException
import com.talribex.distributionedition.bean.SocketReceiveBean
import com.talribex.distributionedition.bean.SocketSendBean
import com.talribex.distributionedition.request.gson
import app.config.ResourcesConfigStore
import user.UserHolder
import org.greenrobot.eventbus.EventBus
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import app.util.log
import app.util.getCurrentActivity
import app.util.isJsonLike
import java.net.URI

class SocketClient(
    context: Context, serverUri: URI
) : WebSocketClient(serverUri) {

    val context: Context
    lateinit var locationMessage: SocketSendBean<SocketSendBean.LocationInfo>
    var appStatusMessage: SocketSendBean<SocketSendBean.AppStatusInfo>
    var closeListener: CloseListener? = null

    /**
     * bean.data holds a second JSON layer that is parsed into a command, and codes other than 100
     * and 103 are ignored.
     */
    fun handleCommand(bean: SocketReceiveBean) {
        val cmd = gson.fromJson(bean.data, SocketReceiveBean.Cmd::class.java)
        val cmdType = cmd.cmdType
        when (cmdType) {
            100 -> {
                //100: {获取上传位置}
                sendLocationInfo()
            }
            103 -> {
                //103 {获取App状态}
                val activity = getCurrentActivity() != null
                sendAppStatus(activity)
            }
        }
    }

    fun connectWithListener(closeListener: CloseListener) {
        this.closeListener = closeListener
        connect()
    }

    /**
     * Text is dropped when the socket is not open, and send failures are swallowed, so none of the
     * send helpers throw.
     */
    override fun send(text: String?) {
        if (!isOpen) return
        try {
            super.send(text)
        } catch (ignore: java.lang.Exception) {
        }
    }

    fun sendAppStatus(isForeground: Boolean) {
        // The flag goes out as a number, so true becomes 1.
        appStatusMessage.data.isForeground = if (isForeground) 1 else 0
        val s = gson.toJson(appStatusMessage)
        send(s)
        log("sendAppStatus$s", "WebSocket->Send")
    }

    fun sendLocationInfo() {
        // Both coordinates fall back to 0.0 when there is no last location.
        locationMessage.data.lat = LocationTracker.getLastLocation()?.latitude ?: 0.0
        locationMessage.data.lng = LocationTracker.getLastLocation()?.longitude ?: 0.0
        val s = gson.toJson(locationMessage)
        send(s)
        log("sendLocationInfo$s", "WebSocket->Send")
    }

    init {
        this.context = context
        // User data is read once here, so the messages keep the values from construction time.
        val user = UserHolder.getUser()
        //1.定位消息
        run {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            val locationInfo = SocketSendBean.LocationInfo(
                lmId = user.lmId, name = user.userName,
                uid = "100030_" + user.userId, version = "Android " + info.versionName
            )
            locationMessage = SocketSendBean(uid = "100030_" + user.userId, data = locationInfo)
        }
        //2.App状态消息
        val appStatusInfo = SocketSendBean.AppStatusInfo()
        appStatusMessage = SocketSendBean(uid = "100030_" + user.userId, data = appStatusInfo)
    }

    override fun onOpen(handshakedata: ServerHandshake?) {
        log("connected-连接成功", "WebSocket->Receive")
        // Location is sent as soon as the connection opens, without waiting for a 100 command.
        sendLocationInfo()
    }

    override fun onClose(code: Int, reason: String?, remote: Boolean) {
        // Every close, local or remote, triggers a reconnect when a listener is set, and does
        // nothing otherwise.
        closeListener?.scheduleReconnect()
    }

    override fun onError(ex: Exception?) {
        ex?.printStackTrace()
    }

    override fun onMessage(message: String?) {
        log("onMessage$message", "WebSocket->onMessage")

        //非高德定位 判断gps是否卡死，如是则重启gps
        if (ResourcesConfigStore.getConfig()!!.lbs == 0) {
            val sp = context.applicationContext.getSharedPreferences(context.packageName, 0)
            val edit = sp.edit()
            val time = sp.getLong("GPS_CYCLE_TIME", 0)
            edit.apply()
            // The stored time is compared in seconds. A stored 1000 with a current 1046 posts a
            // restart, while 1045 does not.
            if (System.currentTimeMillis() / 1000 - time > 45) {
                //45秒未定位 重启gps
                EventBus.getDefault().post(BusEvent(EventType.GPS_RESTART))
            }
        }

        // Null or non-JSON messages still drive the GPS check above but are otherwise ignored.
        if (message == null || !message.isJsonLike()) return
        try {
            val bean = gson.fromJson(message, SocketReceiveBean::class.java)
            when (bean.type) {
                "orderpool_update" -> {
                    //新单信息
                    PushNotifier.handleNewOrder(bean)
                }
                "dispatch_order" -> {
                    //接单指令
                    PushNotifier.startOrderService(context, bean)
                    //刷新待接单
                    EventBus.getDefault().post(BusEvent(EventType.REFRESH_POP_ORDER))
                }
                "cmd" -> {
                    //仅接收指令
                    handleCommand(bean)
                }
                else -> {
                    //其它消息，如调度通知
                    PushNotifier.sendNotification(context, bean)
                    //刷新待接单
                    EventBus.getDefault().post(BusEvent(EventType.REFRESH_POP_ORDER))
                }
            }
        } catch (e: JsonSyntaxException) {
            // Malformed JSON is only logged, and other exceptions from the handlers are printed,
            // so no failure escapes onMessage.
            log("錯誤 $e", "WebSocket->onMessage")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
