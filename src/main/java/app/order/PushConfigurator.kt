/*
 * Sets up third-party services at startup: it registers the vendor push channels, initialises the
 * Umeng SDK with a channel name, and requests a push device token that is uploaded to the server.
 * It writes a map key into the app's private preferences and reads it back to configure the AMap
 * location and map SDKs. It also installs a handler that turns incoming notification payloads into
 * local notifications. All steps in initPush run in one try block, so an exception stops every
 * step after the one that threw, and it is only logged.
 */
package app.order

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import anet.channel.util.Utils
import app.location.PushNotifier
import app.util.LogUtil
import com.amap.api.location.AMapLocationClient
import com.amap.api.maps.MapsInitializer
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.PushAgent
import com.umeng.message.UmengMessageHandler
import com.umeng.message.api.UPushRegisterCallback
import com.umeng.message.entity.UMessage
import com.talribex.distributionedition.App
import com.talribex.distributionedition.bean.SocketReceiveBean
import com.talribex.distributionedition.request.API
import com.talribex.distributionedition.request.gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.android.agoo.honor.HonorRegister
import org.android.agoo.huawei.HuaWeiRegister
import org.android.agoo.oppo.OppoRegister
import org.android.agoo.vivo.VivoRegister
import org.android.agoo.xiaomi.MiPushRegistar

open class PushConfigurator {
    /**
     * Returns the literal channel; getMetaChannel is consulted only when that value is null or
     * empty, and subclasses may override the whole lookup.
     */
    open fun getChannel(context: Context): String? {
        var channel: String? = "bl_bsd"
        if (channel.isNullOrEmpty()) {
            channel = getMetaChannel(context)
        }
        return channel
    }

    fun initPush(context: Context) {
        try {
            MiPushRegistar.register(context, "YOUR_MI_APP_ID", "YOUR_MI_APP_KEY", false)
            HuaWeiRegister.register(App.instance)
            OppoRegister.register(context, "YOUR_OPPO_APP_KEY", "YOUR_OPPO_APP_SECRET")
            VivoRegister.register(context)
            HonorRegister.register(context)
            // The vendor registrars run before UMConfigure.init, and the channel passed here comes
            // from getChannel.
            UMConfigure.init(
                context,
                "YOUR_UMENG_APP_KEY",
                getChannel(context),
                UMConfigure.DEVICE_TYPE_PHONE, "YOUR_UMENG_MESSAGE_SECRET"
            )
            UMConfigure.setLogEnabled(false)
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
            // The key is written to and then read from the same preferences file, named after the
            // package; apply() updates the in-memory copy at once, so the getString just below
            // already sees the new value.
            val sharedPreferences = context.applicationContext
                .getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putString("NAP_KEY", "YOUR_AMAP_API_KEY")
            editor.apply()
            val sharedPreferences1 = context.applicationContext
                .getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            val editor2 = sharedPreferences1.edit()
            // The "" default keeps the result non-null when the key is absent, so the !! cannot
            // fail on a missing entry.
            val keys = sharedPreferences1.getString("NAP_KEY", "")!!
            editor2.apply()
            val mPushAgent = PushAgent.getInstance(context)
            mPushAgent.setNotificationPlaySound(0)
            // Push switched off in the privacy settings: no registration, so no device token.
            if (sharedPreferences.getBoolean("IS_PUSH", true)) mPushAgent.register(object : UPushRegisterCallback {
                override fun onSuccess(deviceToken: String) {                                            //注册成功会返回deviceToken
                    LogUtil.logInfo("注册成功：deviceToken：-------->  " + deviceToken)
                    // The upload runs on the IO dispatcher in GlobalScope, so the network call
                    // happens off the callback's thread and is not tied to any screen's lifecycle.
                    GlobalScope.launch(Dispatchers.IO) {
                        API.submitDeviceToken(deviceToken)
                    }
                }

                // A failed registration is only logged; nothing retries it and no token is sent.
                override fun onFailure(s: String, s1: String) {
                    LogUtil.logError("注册失败：-------->  " + "s:" + s + ",s1:" + s1)
                }
            })
            // The key itself is not written to the log
            Log.e("TAG", "高德配置 MAP.APP_KEY444 = " + if (keys.isEmpty()) "" else "***")
            AMapLocationClient.setApiKey(keys)
            // Consent and privacy-shown flags are set for both the map SDK and the location SDK,
            // each marked as agreed.
            MapsInitializer.updatePrivacyAgree(context, true)
            MapsInitializer.updatePrivacyShow(context, true, true)
            AMapLocationClient.updatePrivacyAgree(context, true)
            AMapLocationClient.updatePrivacyShow(context, true, true)
            val messageHandler = object : UmengMessageHandler() {
                // Takes the "extra" object from the raw message JSON, parses it into a
                // SocketReceiveBean and hands it to PushNotifier. A missing "extra" or malformed
                // JSON throws, is caught below, and that message then gets no notification.
                override fun dealWithNotificationMessage(c: Context, msg: UMessage) {
                    try {
                        val s = msg.raw.getJSONObject("extra").toString()
                        LogUtil.log(s, "UM->Receive")
                        val bean = gson.fromJson(s, SocketReceiveBean::class.java)
                        PushNotifier.sendNotification(context.applicationContext, bean)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            // The handler is attached to the agent obtained from Utils.context, not from the
            // context argument.
            val pushAgent = PushAgent.getInstance(Utils.context)
            pushAgent.messageHandler = messageHandler
        } catch (e: Exception) {
            LogUtil.logError("umConfig：-------->  " + e.message)
            e.printStackTrace()
        }
    }

    /**
     * Reads UMENG_CHANNEL from the manifest meta-data. If the package lookup fails, the literal
     * default is returned; if the key is absent, Bundle.getString yields null.
     */
    fun getMetaChannel(context: Context): String? {
        var channel: String? = "bl_bsd"
        try {
            val packageManager = context.packageManager
            val applicationInfo = packageManager
                .getApplicationInfo(
                    context.packageName,
                    PackageManager.GET_META_DATA
                )
            channel = applicationInfo.metaData.getString("UMENG_CHANNEL")
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e("TAG", e.toString())
            e.printStackTrace()
        }
        return channel
    }
}
