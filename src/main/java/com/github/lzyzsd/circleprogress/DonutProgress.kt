/*
 * Draws a full grey ring, then the finished arc over it; both setters invalidate, so a change
 * redraws at once.
 */
package com.github.lzyzsd.circleprogress

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/** A ring filled clockwise from the top by progress (0..100) in finishedStrokeColor. */
class DonutProgress @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /**
     * Values out of range are clamped, e.g. 150 becomes 100.
     */
    var progress = 0f
        set(value) { field = value.coerceIn(0f, 100f); invalidate() }
    var finishedStrokeColor = 0xFF42A5F5.toInt()
        set(value) { field = value; invalidate() }
    private val unfinishedStrokeColor = 0xFFE0E0E0.toInt()
    private val stroke = 10 * resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = stroke }
    private val oval = RectF()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Inset by half the stroke so the whole ring stays inside the view.
        oval.set(stroke / 2, stroke / 2, width - stroke / 2, height - stroke / 2)
        paint.color = unfinishedStrokeColor
        canvas.drawArc(oval, 0f, 360f, false, paint)
        paint.color = finishedStrokeColor
        // -90° is twelve o'clock, and the sweep is 3.6° for each percent, e.g. 25 gives 90°.
        canvas.drawArc(oval, -90f, progress * 3.6f, false, paint)
    }
}
