/*
 * When invoked, runs the optional fallback first if one was given, then toasts a
 * location-permission-denied message on the activity.
 */
package app.util

import androidx.fragment.app.FragmentActivity

class LocationDeniedFallback(
    private val fallbackAction: (() -> Unit)?,
    private val activity: FragmentActivity
) : () -> Unit {
    override fun invoke() {
        execute()
    }

    fun execute() {
        fallbackAction?.invoke()
        ToastUtil.showToast(activity, "定位权限禁用，获取定位失败")
    }
}
