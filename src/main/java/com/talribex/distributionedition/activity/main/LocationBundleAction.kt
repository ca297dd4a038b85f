/*
 * Builds a bundle with location set to true and the activity's order count, then hands it to the
 * callback stored under the class's name, if one exists.
 */
package com.talribex.distributionedition.activity.main

import android.os.Bundle
import app.util.BundleCallback
import app.util.SavedStateStore

class LocationBundleAction(private val clazz: Class<*>, private val activity: MainActivity) {
    operator fun invoke() {
        val bundle = Bundle()
        bundle.putBoolean("location", true)
        bundle.putSerializable("orderCount", getOrderCountOf(activity))
        (SavedStateStore.callbacks[clazz.name] as BundleCallback?)
                ?.restore(bundle)
    }
}
