/*
 * Shows Android toasts from a Context or a Fragment, either at the default position or centred.
 * ToastUtil forwards to these extensions for object-style calls.
 */
package app.util

import android.content.Context
import android.view.Gravity
import android.widget.Toast
import androidx.fragment.app.Fragment

fun Context.showToast(msg: String, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, msg, duration).show()
}

fun Fragment.showToastFromFragment(msg: String, duration: Int = Toast.LENGTH_SHORT) {
    // A fragment with no context shows nothing, because the safe call skips the toast.
    this.context?.showToast(msg, duration)
}

// 使用顶级函数创建居中Toast
fun Context.showCenteredToast(msg: String, duration: Int) {
    Toast.makeText(this, msg, duration).apply {
        // Offsets are zero, so the toast sits at the centre.
        setGravity(Gravity.CENTER, 0, 0)
    }.show()
}

fun Fragment.showCenteredToastFromFragment(msg: String, duration: Int = Toast.LENGTH_SHORT) {
    this.context?.showCenteredToast(msg, duration)
}

/** The call form `ToastUtil.showToast(context, msg)` of the functions above. */
object ToastUtil {
    fun showToast(context: Context, msg: String) = context.showToast(msg)
    fun showToastFromFragment(fragment: Fragment, msg: String) = fragment.showToastFromFragment(msg)
    /**
     * The centred variant has no default duration, so LENGTH_SHORT is passed here.
     */
    fun showCenteredToast(context: Context, msg: String) = context.showCenteredToast(msg, Toast.LENGTH_SHORT)
}
