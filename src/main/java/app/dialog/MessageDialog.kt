/*
 * A general message dialog built on one layout with title, tip, content and two button views.
 * Chained setters fill those views and return the dialog, and show() reveals only the views that
 * have text. The setters find their views with findViewById, which works because the initializer
 * sets the content view first. The dialog opens only if at least one button has text, and it
 * cannot be closed by touching outside.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.util.toHtmlText
import com.talribex.distributionedition.R

/**
 * Describe : 通用dialog
 */
class MessageDialog(context: Context) : Dialog(context) {
	
	init {
		setContentView(R.layout.layout_default_dialog)
		//弹出样式
		window?.apply {
			decorView.apply {
				setPadding(0, 0, 0, 0)
				background = context.getDrawable(R.drawable.bg_dialog_corner_shape)
			}
			setGravity(Gravity.CENTER)
			attributes.apply {
				width = ViewGroup.LayoutParams.WRAP_CONTENT
				height = ViewGroup.LayoutParams.WRAP_CONTENT
				windowAnimations = R.style.BottomSheet_Dialog_Animation
			}
			
			setCanceledOnTouchOutside(false)
			setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
		}
	}
	
	/**
	 * 设置是否可取消
	 */
	fun withCancelable(cancelable: Boolean): MessageDialog {
		setCancelable(cancelable)
		return this
	}
	
	/**
	 * 正文主要内容
	 */
	fun setContent(
		content: String, size: Float = 14f, gravity: Int = Gravity.CENTER
	): MessageDialog {
		findViewById<TextView>(R.id.UI_DialogContent).apply {
			// The string goes through toHtmlText, unlike setContentWithLinks, which passes its
			// CharSequence to the view as given, spans included.
			text = content.toHtmlText()
			this.textSize = size
			this.gravity = gravity
		}
		return this
	}
	fun setContentWithLinks(content: CharSequence, textSize: Float = 14f, gravity: Int = Gravity.CENTER): MessageDialog {
		findViewById<TextView>(R.id.UI_DialogContent).apply {
			text = content       // 直接 setText(CharSequence) 即可
			this.textSize = textSize
			this.gravity = gravity
		}
		findViewById<TextView>(R.id.UI_DialogContent).apply {
			// LinkMovementMethod lets the user tap link spans in the text and have them handled.
			movementMethod = LinkMovementMethod.getInstance()        // 让 <a> 可点
		}
		return this
	}
	/**
	 * 底部左侧
	 */
	fun setLeftButton(text: String = "取消", block: MessageDialog.(TextView) -> Unit): MessageDialog {
		// The click handler runs the block with the dialog as receiver and the button as argument;
		// it does not dismiss the dialog itself, so the block must do that.
		findViewById<TextView>(R.id.UI_DialogLeftBtn).apply {
			this.text = text
			setOnClickListener {
				block(this@MessageDialog, findViewById(R.id.UI_DialogLeftBtn))
			}
		}
		return this
	}
	
	/**
	 * 底部右侧
	 */
	fun setRightButton(text: String = "确定", block: MessageDialog.(TextView) -> Unit): MessageDialog {
		findViewById<TextView>(R.id.UI_DialogRightBtn).apply {
			this.text = text
			setOnClickListener {
				block(this@MessageDialog, findViewById(R.id.UI_DialogRightBtn))
			}
		}
		return this
	}
	
	/**
	 * 顶部提示标题
	 */
	fun setTip(tip: String, textSize: Float = 14f): MessageDialog {
		findViewById<TextView>(R.id.UI_DialogTips).apply {
			text = tip
			this.textSize = textSize
		}
		return this
	}
	
	/**
	 * 标题
	 */
	fun setDialogTitle(title: String, textSize: Float = 18f): MessageDialog {
		findViewById<TextView>(R.id.UI_DialogTitle).apply {
			text = title
			this.textSize = textSize
		}
		return this
	}
	
	// Other names callers use for the setters above
	fun left(text: String = "取消", block: MessageDialog.(TextView) -> Unit) = setLeftButton(text, block)
	fun right(text: String = "确定", block: MessageDialog.(TextView) -> Unit) = setRightButton(text, block)
	fun message(content: String) = setContent(content)
	fun cancelable(cancelable: Boolean) = withCancelable(cancelable)
	/**
	 * Taking a String makes this an overload of Dialog.setTitle, so calls with a String go to the
	 * layout's title view rather than the window title.
	 */
	fun setTitle(title: String) = setDialogTitle(title)
	fun setSubtitle(subtitle: String) = setTip(subtitle)

	/**
	 * Views are only switched to visible here, never hidden, and the right button is not among
	 * them. Example: with content set but no text on either button, nothing is shown and the call
	 * returns silently.
	 */
	override fun show() {
		/*如果没有这些控件的值就不显示了*/
		if (findViewById<TextView>(R.id.UI_DialogTitle).text.isNotEmpty()) {
			findViewById<TextView>(R.id.UI_DialogTitle).visibility = View.VISIBLE
		}
		if (findViewById<TextView>(R.id.UI_DialogTips).text.isNotEmpty()) {
			findViewById<TextView>(R.id.UI_DialogTips).visibility = View.VISIBLE
		}
		if (findViewById<TextView>(R.id.UI_DialogContent).text.isNotEmpty()) {
			findViewById<TextView>(R.id.UI_DialogContent).visibility = View.VISIBLE
		}
		if (findViewById<TextView>(R.id.UI_DialogLeftBtn).text.isNotEmpty()) {
			findViewById<TextView>(R.id.UI_DialogLeftBtn).visibility = View.VISIBLE
		}
		if (findViewById<TextView>(R.id.UI_DialogLeftBtn).text.isNotEmpty()
			|| findViewById<TextView>(R.id.UI_DialogRightBtn).text.isNotEmpty()
		) {
			super.show()
		}
	}
}
