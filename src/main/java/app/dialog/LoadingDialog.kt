/*
 * Shows a non-cancellable loading dialog with a circular indeterminate spinner and an optional
 * hint line; the caller keeps the returned dialog to dismiss it later.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import app.progress.CircleProgressDrawable
import app.util.isNightMode
import com.talribex.distributionedition.R

/**
 * Describe : 自定义加载对话框
 */
class LoadingDialog(context: Context) : Dialog(context) {

	/**
	 * Each call sets the layout again, so the spinner and hint are rebuilt from scratch; darkMode
	 * defaults to the device night mode and only picks the spinner colour.
	 */
	fun showLoading(title: String, darkMode: Boolean = context.isNightMode()): LoadingDialog {
		setContentView(R.layout.view_loading_dialog)
		val loading = findViewById<ProgressBar>(R.id.UI_Loading)
		loading.indeterminateDrawable = CircleProgressDrawable().apply {
			// Dark mode uses dark grey, otherwise the colour is white (both opaque).
			setColor(if (darkMode) 0xFF333333.toInt() else 0xFFFFFFFF.toInt())
		}
		val hint = findViewById<TextView>(R.id.UI_hint)
		// An empty title hides the hint, so passing an empty string gives a spinner on its own.
		hint.visibility = if (title.isEmpty()) View.GONE else View.VISIBLE
		hint.text = title

		window?.apply {
			//修改背景
			setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

			//设置window属性
			clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
			setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
			)
			setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED)
			setWindowAnimations(R.style.MyDialog)

		}
		// Neither the back key nor outside taps close it; only an explicit dismiss does.
		setCanceledOnTouchOutside(false)
		setCancelable(false)
		show()
		return this
	}
}
