/*
 * Keeps one socket client alive inside an Android service: onCreate builds and connects it on a
 * background coroutine, and the service registers itself as close listener so each disconnect
 * launches a reconnect five seconds later. onDestroy cancels pending coroutines, then closes and
 * clears the client. Bound callers reach the service through LocalBinder to forward foreground
 * status.
 */
package com.talribex.distributionedition.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import app.location.CloseListener
import app.location.SocketClient
import app.util.LogUtil
import java.net.URI
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WebSocketService: Service(),CoroutineScope,CloseListener {

    var client:SocketClient?=null

    /**
     * SupervisorJob keeps one failed launch from cancelling its siblings, while cancel() in
     * onDestroy stops them all.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Default

    inner class LocalBinder : Binder() {
        fun getService(): WebSocketService{
            return this@WebSocketService
        }
    }

    // Called when the socket closes; retries the connection after 5 seconds
    override fun scheduleReconnect() {
        launch {
            LogUtil.logWarn("webSocket 已断开，5s后尝试重新连接")
            delay(5000)
            client?.reconnect()
        }
    }

    fun sendAppStatus(isForeground:Boolean){
        launch {
            // If the client has not been created yet, or was cleared, the status is dropped.
            client?.sendAppStatus(isForeground)
        }
    }

    fun createClient(){
        launch {
            // The push socket address is a setting so runs and tests can point it elsewhere.
            val uri = URI.create(System.getProperty("app.socket.url", "wss://websocket-wss.courier.example"))
            client = SocketClient(this@WebSocketService,uri).apply {
                connectWithListener(this@WebSocketService)
            }
        }

    }

    override fun onBind(intent: Intent?): IBinder {
        return LocalBinder()
    }

    override fun onCreate() {
        super.onCreate()
        createClient()
    }

    override fun onDestroy() {
        // Cancelling first stops a pending delayed reconnect from firing after the client is
        // closed.
        cancel()
        client?.close()
        client=null
        super.onDestroy()
    }
}
