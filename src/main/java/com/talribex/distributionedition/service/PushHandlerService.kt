/*
 * Handles notification taps on the `IntentService` worker thread, one intent at a time. The
 * "PushChannel" extra picks the branch. "um" starts the `Intent` stored in "data" through
 * `PushNotifier`, or `MainActivity` if none is present. "fg" restarts at `WelcomeActivity`, and
 * "order" opens `SendOrderActivity`. "download" and "install" hand their data to the APK helpers.
 * A missing or unknown channel does nothing.
 */
package com.talribex.distributionedition.service

import android.app.IntentService
import android.content.Intent
import android.os.Parcelable
import android.util.Log
import app.location.PushNotifier
import app.util.downloadApk
import app.util.installApk
import com.talribex.distributionedition.activity.WelcomeActivity
import com.talribex.distributionedition.activity.main.MainActivity
import com.talribex.distributionedition.activity.main.SendOrderActivity
import com.talribex.distributionedition.bean.SendOrderBean
import com.talribex.distributionedition.bean.VersionBean
import java.io.File

class PushHandlerService : IntentService("PushHandlerService") {

    override fun onHandleIntent(intent: Intent?) {
        Log.e("onHandleIntent", "******通知点击后跳转***********");
        var launchIntent: Intent? = null
        if (intent != null) {
            when (intent.getStringExtra("PushChannel")) {
                "um" -> {
                    try {
                        // The safe cast turns a missing or non-`Intent` parcelable into null,
                        // which takes the main-screen branch.
                        var data: Intent? = intent.getParcelableExtra<Parcelable>("data") as? Intent
                        if (data == null) {
                            val mainIntent = Intent(applicationContext, MainActivity::class.java)
                            launchIntent = mainIntent
                            // The activity is started from the application context, so `NEW_TASK`
                            // is required. `CLEAR_TASK` removes the existing task, leaving
                            // `MainActivity` as its root.
                            mainIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK;
                            applicationContext.startActivity(launchIntent)
                        } else {
                            PushNotifier.startIntent(applicationContext, data)
                        }
                    } catch (e: Exception) {
                        val mainIntent = Intent(applicationContext, MainActivity::class.java)
                        launchIntent = mainIntent
                        mainIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK;
                        applicationContext.startActivity(launchIntent)
                    }

                }
                "fg" -> {
                    launchIntent = Intent(applicationContext, WelcomeActivity::class.java)
                    launchIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK;
                    applicationContext.startActivity(launchIntent)
                }
                "order" -> {
                    // "data" must hold a `SendOrderBean`. It is forwarded under the same key for
                    // `SendOrderActivity` to read.
                    val data = intent.getParcelableExtra<Parcelable>("data") as SendOrderBean;
                    launchIntent = Intent(applicationContext, SendOrderActivity::class.java)
                    // Without `CLEAR_TASK`, the screens already open stay in the task.
                    launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK;
                    launchIntent.putExtra("data", data);
                    applicationContext.startActivity(launchIntent)
                }
                "download" -> {
                    val data = intent.getParcelableExtra<Parcelable>("data") as VersionBean
                    downloadApk(applicationContext, data)
                }
                "install" -> {
                    // Here "data" is read as a `Serializable` `File`, unlike the `Parcelable`
                    // extras in the other branches.
                    val data = intent.getSerializableExtra("data") as File
                    installApk(applicationContext, data)
                }
            }


        }

    }
}
