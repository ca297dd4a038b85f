/*
 * Builds a date picker from PickerBuilder with fixed styling, then applies the caller's block to
 * the builder after those defaults, so the block can override any of them. It then restyles the
 * built picker's dialog window as a full-width bottom sheet and shows it. All of this happens in
 * the initializer, so constructing an instance is what displays the picker, and the object keeps
 * no reference to it afterwards.
 */
package app.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import app.listener.OnDateSelectListener
import app.picker.PickerBuilder
import app.util.getContextColor
import com.talribex.distributionedition.R

/**
 * The default type array enables only the first two of its six flags, and the chosen date is
 * reported through the listener passed in.
 */
class DatePickerDialog(
	context: Context,
	doOnClickListener: OnDateSelectListener,
	typePage: BooleanArray = booleanArrayOf(true, true, false, false, false, false),
	run: (PickerBuilder.() -> Unit) = {}
) {
	init {
		//构造时绑定监听与显示控件类型。支持年月日时分秒显示，绑定监听器
		val pvTime = PickerBuilder(context, doOnClickListener)
			.setType(typePage)
			.isCyclic(true)
			//日期当前时间左右分别显示的item数量
			.setVisibleItemCount(5)
			.setLineSpacingMultiplier(3.0f)
			.setTitleText("选择日期")
			.setCancelText("取消")
			.setSubmitText("确认")
			//设置背景颜色
			.setBackgroundColor(Color.WHITE)
			//设置取消按钮颜色
			.setCancelColor(context.getContextColor(R.color.text_color_c4c6c7))
			//设置确认按钮颜色
			.setSubmitColor(context.getContextColor(R.color.colorAccent))
			//设置确认按钮文字大小
			.setSubmitTextSize(16)
			//设置取消按钮文字大小
			.setCancelTextSize(14)
			//设置选中项文字字体大小
			.setContentTextSize(16)
			.setOutSideCancelable(true)
			.apply(run)
			.build()
		
		//在xml中添加的布局，需要处理其布局
		val pickerContainerView = pvTime.dialogContainerLayout
		// The cast requires the container's params to be FrameLayout.LayoutParams; the margins are
		// zeroed and the params reassigned so the edge-to-edge width takes effect.
		val lp = pickerContainerView.layoutParams as FrameLayout.LayoutParams
		lp.leftMargin = 0
		lp.rightMargin = 0
		pickerContainerView.layoutParams = lp
		
		//弹窗靠底部显示，宽度铺满
		pvTime.dialog.window?.apply {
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
			setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
		}
		
		pvTime.show()
	}
}
