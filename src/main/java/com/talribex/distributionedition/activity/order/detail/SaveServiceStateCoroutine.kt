/*
 * Gets the BundleCallback registered under this class's name and hands it an empty Bundle through
 * restore. Nothing happens if none is registered.
 */
package com.talribex.distributionedition.activity.order.detail

import android.os.Bundle
import app.util.BundleCallback
import app.util.SavedStateStore

/**
 * 按类名查找回调，并传入新的 Bundle（协程）
 */
suspend fun Class<*>.saveServiceState() {
    val bundle = Bundle()
    val callback = SavedStateStore.callbacks[name] as BundleCallback?
    callback?.restore(bundle = bundle)
}
