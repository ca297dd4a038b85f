/*
 * Shows a switch for push notifications, first set from the "IS_PUSH" flag in the shared
 * preferences named after the package. Toggling the switch calls the Umeng PushAgent's enable or
 * disable with a callback. Only on success is pull-up set to match and the flag saved, so a failed
 * change leaves the stored flag unchanged.
 */
package com.talribex.distributionedition.activity.user.setting

import android.widget.Switch
import com.quadera.lib.activity.StaticActivity
import com.umeng.message.PushAgent
import com.umeng.message.api.UPushSettingCallback
import com.talribex.distributionedition.R

class PrivacyActivity: StaticActivity() {
    override fun getActionBarTitle(): String = getString(R.string.privacy_set)

    override fun getMainLayoutId(): Int = R.layout.ui_activity_logic_privacy

    /**
     * Holds the stored flag as read in initContent; togglePush never updates it.
     */
    var pushEnabled: Boolean = false

    fun togglePush(enable: Boolean) {
        val agent = PushAgent.getInstance(this)
        if (enable) {
            // The callback is built first and then handed to agent.enable through also, so this
            // object is the one the SDK reports to.
            object: UPushSettingCallback {
                override fun onSuccess() {
                    this@PrivacyActivity.applicationContext.getSharedPreferences(this@PrivacyActivity.packageName, 0).edit().run {
                        agent.setPullUpEnable(true)
                        putBoolean("IS_PUSH", true)
                        apply()
                    }

                }

                /**
                 * On failure neither the preference nor the pull-up setting changes.
                 */
                override fun onFailure(message: String, errorDescription: String) {
                }
            }
             .also(agent::enable)
        } else {
            object: UPushSettingCallback {
                override fun onSuccess() {
                    this@PrivacyActivity.applicationContext.getSharedPreferences(this@PrivacyActivity.packageName, 0).edit().run {
                        agent.setPullUpEnable(false)
                        putBoolean("IS_PUSH", false)
                        apply()
                    }
                }

                override fun onFailure(message: String, errorDescription: String) {
                }
            }
            .also(agent::disable)
        }
    }



    override fun initContent() {

        val sharedPreferences = applicationContext.getSharedPreferences(packageName, 0)
        sharedPreferences.edit().run {
            // A missing key reads as true, so push counts as on until the user turns it off.
            pushEnabled = sharedPreferences.getBoolean("IS_PUSH", true)
            apply()
        }

        findViewById<Switch>(R.id.UI_Notification_sw)!!.run {
            isChecked = pushEnabled
            // The listener is attached after isChecked is set, so the initial state does not call
            // togglePush; every later user change does.
            setOnCheckedChangeListener { _, isChecked -> togglePush(isChecked) }
        }
    }
}
