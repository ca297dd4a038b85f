/*
 * When invoked, runs the optional fallback first if one was given, then toasts a
 * camera-permission-denied message on the activity.
 */
package app.util

import androidx.fragment.app.FragmentActivity

class CameraDeniedFallback(
    private val fallbackAction: (() -> Unit)?,
    private val activity: FragmentActivity
) : () -> Unit {
    override fun invoke() {
        execute()
    }

    fun execute() {
        fallbackAction?.invoke()
        ToastUtil.showToast(activity, "相机权限禁用，调用相机失败")
    }
}
