// Stand-in for Umeng push (com.umeng.message): not served here; only the members this app calls.
package com.umeng.message

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.umeng.message.api.UPushRegisterCallback
import com.umeng.message.api.UPushSettingCallback
import com.umeng.message.entity.UMessage
import org.json.JSONException
import org.json.JSONObject
import java.security.SecureRandom

/**
 * The push channel of this device, without Umeng's servers: registering gives a device token made
 * here once and kept; messages reach the app through [deliver], which stands for the channel
 * (a run or test hands it the message JSON). Answers come on the main looper, as the SDK's do.
 */
class PushAgent private constructor(private val context: Context) {
    private val prefs = context.getSharedPreferences("umeng_push", Context.MODE_PRIVATE)
    private val main = Handler(Looper.getMainLooper())
    var messageHandler: UmengMessageHandler? = null
    var notificationPlaySound = 0; private set
    var isPullUpEnabled = true; private set
    val isPushEnabled get() = prefs.getBoolean("enabled", true)
    val registrationId: String? get() = prefs.getString("token", null)

    fun setNotificationPlaySound(mode: Int) { notificationPlaySound = mode }
    fun setPullUpEnable(enable: Boolean) { isPullUpEnabled = enable }

    fun register(callback: UPushRegisterCallback) {
        val token = registrationId ?: ByteArray(33).also { SecureRandom().nextBytes(it) }
            .let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_WRAP) }
            .also { prefs.edit().putString("token", it).apply() }
        main.post { callback.onSuccess(token) }
    }

    fun enable(callback: UPushSettingCallback) = setEnabled(true, callback)
    fun disable(callback: UPushSettingCallback) = setEnabled(false, callback)

    private fun setEnabled(enabled: Boolean, callback: UPushSettingCallback) {
        prefs.edit().putBoolean("enabled", enabled).apply()
        main.post { callback.onSuccess() }
    }

    companion object {
        private var instance: PushAgent? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context) = instance?.takeIf { it.context === context.applicationContext }
            ?: PushAgent(context.applicationContext).also { instance = it }

        /**
         * Hands one message (its JSON body, with `extra` as the app's payload) to the app's message
         * handler, as the push channel does. Returns false when push is disabled or no handler is set.
         */
        @JvmStatic
        fun deliver(context: Context, json: String): Boolean {
            val agent = getInstance(context)
            val handler = agent.messageHandler ?: return false
            if (!agent.isPushEnabled) return false
            handler.dealWithNotificationMessage(agent.context, UMessage(JSONObject(json)))
            return true
        }
    }
}

/** Receives the messages the push channel delivers. */
open class UmengMessageHandler {
    open fun dealWithNotificationMessage(context: Context, msg: UMessage) {}
}

/**
 * Handles the tap on a push notification: the activity that the notification opens passes its
 * intent here; the message body is the intent's string extra [EXTRA_BODY].
 */
abstract class UmengNotifyClick {
    fun onCreate(activity: Activity, intent: Intent?) = onMessageReceived(intent)
    fun onNewIntent(intent: Intent?) = onMessageReceived(intent)

    open fun onChangeBadgeNumber(msg: UMessage?) {}

    open fun onMessageReceived(intent: Intent?) {
        val body = intent?.getStringExtra(EXTRA_BODY) ?: return
        val msg = try { UMessage(JSONObject(body)) } catch (e: JSONException) { return }
        onChangeBadgeNumber(msg)
        onMessage(msg)
    }

    abstract fun onMessage(msg: UMessage)

    companion object {
        const val EXTRA_BODY = "body"
    }
}
