package com.quadera.lib.activity

import android.os.Bundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.CoroutineContext

/**
 * 提供Fragment的协程基础实现
 */
@Suppress("unused")
abstract class CoroutineFragment : BaseFragment(), CoroutineScope {
    private val scope = MainScope()
    override val coroutineContext: CoroutineContext get() = scope.coroutineContext
    private val mutex = Mutex()

    /**
     * Final; subclasses override onRestoreState, and the mutex serialises its calls.
     */
    final override fun restore(bundle: Bundle) {
        super.restore(bundle)
        launch {
            mutex.withLock { onRestoreState(bundle) }
        }
    }

    open suspend fun onRestoreState(bundle: Bundle) {

    }

    /**
     * Coroutines are tied to the view and are cancelled here, before the fragment itself is
     * destroyed. The scope stays open, so a recreated view launches again.
     */
    override fun onDestroyView() {
        coroutineContext.cancelChildren()
        super.onDestroyView()
    }
}
