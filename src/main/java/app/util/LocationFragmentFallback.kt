/*
 * When invoked, runs the optional fallback first if one was given, then toasts a
 * location-permission-denied message through the fragment.
 */
package app.util

import androidx.fragment.app.Fragment

class LocationFragmentFallback(
    private val fallbackAction: (() -> Unit)?,
    private val fragment: Fragment
) : () -> Unit {
    override fun invoke() {
        execute()
    }

    fun execute() {
        fallbackAction?.invoke()
        ToastUtil.showToastFromFragment(fragment, "定位权限禁用，获取定位失败")
    }
}
