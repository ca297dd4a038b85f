/*
 * Turns a plain dialog into a bottom sheet by setting up its window during construction: pinned to
 * the bottom edge, full width, content height, no padding or margins, and the bottom-sheet
 * animation style.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import com.talribex.distributionedition.R

/**
 * Describe : 底部弹出框, 主要用来定义dialog 的动画
 */
class BottomDialog : Dialog {
	constructor(context: Context) : super(context)
	
	init {
		window?.apply {
			setGravity(Gravity.BOTTOM)
			decorView.apply {
				setPadding(0, 0, 0, 0)
				background = null
			}
			attributes.apply {
				width = ViewGroup.LayoutParams.MATCH_PARENT
				height = ViewGroup.LayoutParams.WRAP_CONTENT
				windowAnimations = R.style.BottomSheet_Dialog_Animation
				horizontalMargin = 0f //去掉横向边框
				verticalMargin = 0f //去掉纵向边框
			}
			// The transparent drawable leaves only the dialog's own content view visible.
			setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
		}
	}
}
