/*
 * Looks up the bundle callback stored under the class's name and restores it with a new empty
 * bundle, skipping when none is registered.
 */
package com.talribex.distributionedition.activity.main

import android.os.Bundle
import app.util.BundleCallback
import app.util.SavedStateStore

class ClassEventAction(private val clazz: Class<*>) {
    operator fun invoke() {
        val bundle = Bundle()
        (SavedStateStore.callbacks[clazz.name] as BundleCallback?)
                ?.restore(bundle)
    }
}
