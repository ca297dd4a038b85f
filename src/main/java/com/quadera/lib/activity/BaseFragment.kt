/*
 * Gives fragments the SavedStateStore lifecycle that BaseActivity uses, keyed by the fragment
 * class: register on start, unregister on stop, forget when the view is destroyed. By default
 * restore does nothing.
 */
package com.quadera.lib.activity

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import app.util.BundleCallback
import app.util.SavedStateStore

abstract class BaseFragment : Fragment(), View.OnClickListener,
    BundleCallback {

  override fun restore(bundle: Bundle) {
    /* do nothing */
  }

  override fun onDestroyView() {
    SavedStateStore.forget(javaClass)
    super.onDestroyView()
  }

  override fun onStart() {
    super.onStart()
    SavedStateStore.register(javaClass, this)
  }

  override fun onStop() {
    SavedStateStore.unregister(javaClass)
    super.onStop()
  }
}
