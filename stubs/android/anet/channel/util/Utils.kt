// Stand-in for Umeng push (anet.channel.util): not served here; only the members this app calls.
package anet.channel.util

import android.content.Context

object Utils {
    /** The application context, set by UMConfigure.init. */
    @JvmStatic
    lateinit var context: Context
}
