package app.util

import android.os.Bundle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object SavedStateStore {
    /* 真正的小本本 */
    val savedBundles = HashMap<String, Bundle>()   // key= 类名
    val callbacks = HashMap<String, BundleCallback?>()

    fun forget(clazz: Class<*>) {
        savedBundles.remove(clazz.name)
    }

    fun clearAll() = callbacks.clear().also { savedBundles.clear() }
    fun restoreSaved(key: String) {
        // Removed even with no callback set, so each bundle is delivered at most once. Runs on the
        // main thread, where register and forget change the maps.
        GlobalScope.launch(Dispatchers.Main) {
            savedBundles[key]?.let {
                callbacks[key]?.restore(it)
                savedBundles.remove(key)
            }
        }
    }
    /** ① 用类名做 key */
    fun register(clazz: Class<*>, callback: BundleCallback) {
        callbacks[clazz.name] = callback
        restoreSaved(clazz.name)
    }

    fun unregister(clazz: Class<*>) {
        // Leaves a null entry rather than removing the key.
        callbacks[clazz.name] = null
    }
}
