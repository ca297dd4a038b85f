// Stand-in for Umeng vendor push channel (org.android.agoo.honor): not served here; only the members this app calls.
package org.android.agoo.honor

import android.content.Context

/** The vendor's push service is not on this device: registering records the call and does nothing more. */
object HonorRegister {
    var isRegistered = false; private set

    @JvmStatic
    fun register(context: Context) { isRegistered = true }
}
