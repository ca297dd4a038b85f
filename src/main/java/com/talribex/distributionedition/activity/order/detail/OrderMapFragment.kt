package com.talribex.distributionedition.activity.order.detail

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.dialog.MessageDialog
import app.location.LocationTracker
import permission.PermissionRequester
import app.util.ActionCheck
import app.util.LocationFragmentAction
import app.util.LocationFragmentFallback
import app.util.PermissionGuide
import app.util.SavedStateStore
import app.util.ToastUtil
import com.quadera.lib.activity.BaseActivity
import com.talribex.distributionedition.bean.OrderDetailBean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class OrderMapFragment : Fragment() {
    private lateinit var order: OrderDetailBean

    private suspend fun sendOrderBundle(targetClass: Class<*>) {
        val bundle = Bundle()
        bundle.putParcelable("order", order)
        // Callbacks are keyed by the target's fully qualified class name. With none registered,
        // the bundle is dropped silently.
        SavedStateStore.callbacks[targetClass.name]?.restore(bundle)
    }

    private suspend fun sendCustomerType(targetClass: Class<*>) {
        val bundle = Bundle()
        bundle.putString("type", "customer")
        SavedStateStore.callbacks[targetClass.name]?.restore(bundle)
    }

    private suspend fun locationPermissionFlow(scope: CoroutineScope, tracker: LocationTracker) {
        // These lambdas are positional. Success launches invokeTakeOrder in the given scope,
        // failure shows a toast, and the last two show and hide the loading dialog.
        tracker.setCallbacks(
            { scope.launch { invokeTakeOrder() } },
            { ToastUtil.showToastFromFragment(this@OrderMapFragment, "获取定位失败，建议到室外空旷地方重新尝试") },
            { (activity as? BaseActivity)?.showLoadingDialog() },
            { (activity as? BaseActivity)?.dismissLoadingDialog() },
        )

        // One settings callback shared by both denial handlers
        val openSettings: () -> Unit = {
            activity?.let { PermissionGuide.showCoarseLocationDialog(it) }
        }

        PermissionRequester.request(
            this@OrderMapFragment,
            *buildList {
                add(
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
                add(Manifest.permission.ACCESS_FINE_LOCATION)
                // ACCESS_BACKGROUND_LOCATION exists as a separate permission only from Android 10
                // (API 29), so it is requested only there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                }
            }.toTypedArray(),
            rationale = ActionCheck.instance,
            onDenied = LocationFragmentAction(openSettings, this@OrderMapFragment),
            onNeverAskAgain = LocationFragmentFallback(openSettings, this@OrderMapFragment),
            onCancel = {
                tracker.startOnce()
            }
        )
    }

    private suspend fun locationRefreshLoop() {
        invokeTransferOrder()
    }

    // Waits initialDelay before each refresh and intervalMillis after it; runs once when intervalMillis <= 0
    private suspend fun periodicRefreshLoop(initialDelay: Long, intervalMillis: Long) {
        do {
            delay(initialDelay)
            syncLocationMarkers()
            // delay returns at once for a non-positive value, so the single pass ends without
            // waiting.
            delay(intervalMillis)
        } while (intervalMillis > 0)
    }

    /**
     * This object is stateless, so one shared instance serves every dialog.
     */
    object DismissDialogClick : (MessageDialog, TextView) -> Unit {
        override fun invoke(p1: MessageDialog, p2: TextView) {
            p1.dismiss()
        }
    }

    /**
     * Every error, null included, destroys the tracker. The throwable itself is never inspected.
     */
    class LocationErrorCallback(private val tracker: LocationTracker) : (Throwable?) -> Unit {
        override fun invoke(throwable: Throwable?) {
            tracker.destroy()
        }
    }

}
