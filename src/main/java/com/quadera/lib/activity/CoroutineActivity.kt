/*
 * Adds a main-thread coroutine scope to BaseActivity and cancels it in onDestroy. Bundles passed
 * to restore reach onRestoreState one at a time under a mutex. Each loading dialog gets a timeout
 * job, which dismissLoadingDialog cancels, and the window ignores touches while paused.
 */
package com.quadera.lib.activity

import android.os.Bundle
import android.view.WindowManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 为Acivity提供协程的基础实现
 */
@Suppress("unused")
abstract class CoroutineActivity : BaseActivity(), CoroutineScope {
  private var loadingJob: Job? = null //超时取消job
  private val scope = MainScope()
  override val coroutineContext get() = scope.coroutineContext
  private val mutex = Mutex()

  final override fun restore(bundle: Bundle) {
    super.restore(bundle)
    launch {
      mutex.withLock { onRestoreState(bundle) }
    }
  }

  open suspend fun onRestoreState(bundle: Bundle) {

  }

  override fun onDestroy() {
    cancel()
    super.onDestroy()
  }


  override fun onResume() {
    super.onResume()
    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
  }

  override fun onPause() {
    super.onPause()
    // Touches are blocked from onPause until onResume clears the flag.
    window.setFlags(
          WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
          WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
    )
  }

  override fun dismissLoadingDialog() {
    super.dismissLoadingDialog()
    loadingJob?.cancel()
    loadingJob = null
  }

  override fun showLoadingDialog(title: String) {
    super.showLoadingDialog(title)
    //Loading 10秒后超时
    loadingJob = launch {
      // After 10000 ms the dialog closes itself. A second show first dismisses the old dialog,
      // which cancels the old job.
      delay(10000)//超时操作
      dismissLoadingDialog()
    }
  }
}
