/*
 * Callback that receives a saved Bundle to restore state from.
 */
package app.util

import android.os.Bundle

interface BundleCallback {

    fun restore(bundle: Bundle)
}
