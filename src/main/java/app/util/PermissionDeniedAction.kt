/*
 * Function object for a denied storage permission: runs the optional callback, then shows a toast.
 */
package app.util

import androidx.fragment.app.FragmentActivity

class PermissionDeniedAction(
    private val onDenied: (() -> Unit)?,
    private val activity: FragmentActivity
) : () -> Unit {
    override fun invoke() {
        onDenied?.invoke()
        activity.showToast("存储权限禁用")
    }
}
