/*
 * Sets up a centred dialog whose window wraps its content on both axes, with no title, padding or
 * margins, a transparent background and the same animation style as the bottom dialog.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import com.talribex.distributionedition.R

/**
 * Describe : 居中dialog,主要用来定义动画
 */
class CenterDialog(context: Context) : Dialog(context) {
	/**
	 * The no-title request comes first because it must be made before any content view is set.
	 */
	init {
		//去标题
		requestWindowFeature(Window.FEATURE_NO_TITLE)
		window?.apply {
			setGravity(Gravity.CENTER)
			decorView.apply {
				setPadding(0, 0, 0, 0)
				background = null
			}
			attributes.apply {
				width = ViewGroup.LayoutParams.WRAP_CONTENT
				height = ViewGroup.LayoutParams.WRAP_CONTENT
				windowAnimations = R.style.BottomSheet_Dialog_Animation
				horizontalMargin = 0f //去掉横向边框
				
				setBackgroundDrawable(null)
				verticalMargin = 0f //去掉纵向边框
			}
			
			setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
		}
	}
}
