/*
 * Opens the right screen when the user taps a Umeng push notification. `onCreate` and
 * `onNewIntent` pass the launching intent to a `UmengNotifyClick` listener, which calls back
 * `onMessage` with the parsed `UMessage`. Its "extra" field is read as JSON into a
 * `SocketReceiveBean`, and `PushNotifier` turns that into an order intent. If "extra" is missing
 * or anything in that step throws, `MainActivity` opens instead. Every path through `onMessage`
 * finishes this activity.
 */
package com.talribex.distributionedition.service

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import app.location.PushNotifier
import com.umeng.message.UmengNotifyClick
import com.umeng.message.entity.UMessage
import com.talribex.distributionedition.activity.main.MainActivity
import com.talribex.distributionedition.bean.SocketReceiveBean
import com.talribex.distributionedition.request.gson
import org.json.JSONException

class PushActivity : Activity() {
    private val notifyClickListener = object : UmengNotifyClick() {
        override fun onChangeBadgeNumber(badge: UMessage?) {
            super.onChangeBadgeNumber(badge)

        }

        override fun onMessage(msg: UMessage) {
            // raw extra : data
            val extra = msg.raw.optString("extra")
            if (!TextUtils.isEmpty(extra)) {
                try {
                    val extraBean =
                        gson.fromJson(extra.toString(), SocketReceiveBean::class.java)
                    // If `buildOrderIntent` returns null, nothing is launched, but the activity
                    // still finishes on the next line.
                    onMessage(extraBean)
                    finish()
                } catch (e: JSONException) {
                    e.printStackTrace()
                    val intent = Intent()
                    intent.setClass(this@PushActivity, MainActivity::class.java)
                    startActivity(intent)
                    finish()
                } catch (e: Exception) {
                    e.printStackTrace()
                    val intent = Intent()
                    intent.setClass(this@PushActivity, MainActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            } else {
                // A message without extra opens the main screen, as a message that fails to parse does.
                startActivity(Intent(this@PushActivity, MainActivity::class.java))
                finish()
            }
        }

        override fun onMessageReceived(intent: Intent?) {
            super.onMessageReceived(intent)
            Log.e(
                "PushActivity",
                "PushActivity onMessageReceived: $"
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The listener reads the message from this intent. `onNewIntent` does the same when a
        // running instance gets a new tap.
        notifyClickListener.onCreate(this, intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        notifyClickListener.onNewIntent(intent)
    }

    private fun onMessage(message: SocketReceiveBean) {
        val intent = PushNotifier.buildOrderIntent(this, message)
        if (intent != null)
            startActivity(intent)
    }
}
