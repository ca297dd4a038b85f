/*
 * Builds styled Buttons in code. The extension sets layout params, text, size, colour and a
 * drawable background, and ButtonFactory exposes it to callers as an object method that keeps the
 * default colour and size.
 */
package app.views

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button

import com.talribex.distributionedition.R

/**
 * width and height only feed the default layoutParams, so they have no effect when layoutParams is
 * passed.
 */
fun Context.button(
    text: String,
    textColor: Int = Color.WHITE,
    textSize: Float = 16F,
    width: Int = WRAP_CONTENT,
    height: Int = WRAP_CONTENT,
    layoutParams: ViewGroup.LayoutParams = ViewGroup.LayoutParams(width, height)
) = Button(this).apply {
    this.layoutParams = layoutParams
    this.text = text
    // The float overload of setTextSize uses scaled pixels, so 16F means 16sp.
    setTextSize(textSize)
    setTextColor(textColor)
    setBackgroundResource(R.drawable.text_button)
}

/** Object form that callers use for [button] */
object ButtonFactory {
    fun createButton(context: Context, text: String, layoutParams: ViewGroup.LayoutParams) =
        context.button(text, layoutParams = layoutParams)
}
