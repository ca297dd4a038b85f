// Stand-in for Umeng vendor push channel (org.android.agoo.huawei): not served here; only the members this app calls.
package org.android.agoo.huawei

import android.content.Context

/** The vendor's push service is not on this device: registering records the call and does nothing more. */
object HuaWeiRegister {
    var isRegistered = false; private set

    @JvmStatic
    fun register(context: Context) { isRegistered = true }
}
