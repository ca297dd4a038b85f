// Stand-in for Umeng vendor push channel (org.android.agoo.oppo): not served here; only the members this app calls.
package org.android.agoo.oppo

import android.content.Context

/** The vendor's push service is not on this device: registering records the call and does nothing more. */
object OppoRegister {
    var isRegistered = false; private set

    @JvmStatic
    fun register(context: Context, appKey: String, appSecret: String) { isRegistered = true }
}
