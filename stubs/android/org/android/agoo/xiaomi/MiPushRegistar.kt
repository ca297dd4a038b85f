// Stand-in for Umeng vendor push channel (org.android.agoo.xiaomi): not served here; only the members this app calls.
package org.android.agoo.xiaomi

import android.content.Context

/** The vendor's push service is not on this device: registering records the call and does nothing more. */
object MiPushRegistar {
    var isRegistered = false; private set

    @JvmStatic
    fun register(context: Context, appId: String, appKey: String, checkManifest: Boolean) { isRegistered = true }
}
