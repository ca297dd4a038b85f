package com.talribex.distributionedition.activity.register

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * The side letter bar of the city list (UI_Letter): A to Z top to bottom; reports the letter under
 * the finger each time it changes.
 */
class SideLetterBar(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val letters = ('A'..'Z').map { it.toString() }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 12 * resources.displayMetrics.scaledDensity
        color = Color.GRAY
    }
    private var listener: ((String) -> Unit)? = null
    private var current = -1

    fun setOnTouchingLetterChangedListener(listener: (String) -> Unit) {
        this.listener = listener
    }

    override fun onDraw(canvas: Canvas) {
        val cell = height / letters.size.toFloat()
        letters.forEachIndexed { i, s -> canvas.drawText(s, width / 2f, cell * i + (cell + paint.textSize) / 2, paint) }
    }

    // Runs before any OnTouchListener, so the letter is reported even when the screen's own
    // listener consumes the touch.
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val i = (event.y / height * letters.size).toInt().coerceIn(0, letters.size - 1)
        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) current = -1
        else if (i != current) {
            current = i
            listener?.invoke(letters[i])
        }
        return super.dispatchTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent) = true
}
