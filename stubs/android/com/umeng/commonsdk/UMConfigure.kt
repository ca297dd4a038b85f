// Stand-in for Umeng common SDK (com.umeng.commonsdk): not served here; only the members this app calls.
package com.umeng.commonsdk

import android.content.Context
import anet.channel.util.Utils

object UMConfigure {
    const val DEVICE_TYPE_PHONE = 1
    var appKey: String? = null; private set
    var channel: String? = null; private set
    var isLogEnabled = false; private set

    @JvmStatic
    fun init(context: Context, appKey: String?, channel: String?, deviceType: Int, pushSecret: String?) {
        Utils.context = context.applicationContext
        this.appKey = appKey
        this.channel = channel
    }

    @JvmStatic
    fun setLogEnabled(enabled: Boolean) { isLogEnabled = enabled }
}
