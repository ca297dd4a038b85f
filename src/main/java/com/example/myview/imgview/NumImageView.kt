/*
 * Draws the image, then a badge circle whose radius is a quarter of the shorter side, in the
 * top-right corner, with the count centred in it. setNum stores the text and invalidates so the
 * badge redraws.
 */
package com.example.myview.imgview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/** An icon with a red count badge at its top right; no badge for an empty count or "0". */
class NumImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    private var num: String? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    fun getNum() = num

    fun setNum(num: String?) {
        this.num = num
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val text = num?.takeIf { it.isNotEmpty() && it != "0" } ?: return
        val r = minOf(width, height) / 4f
        paint.color = Color.RED
        canvas.drawCircle(width - r, r, r, paint)
        paint.color = Color.WHITE
        // Text longer than two characters is drawn smaller, e.g. with r = 10, "100" is drawn at
        // 9px but "99" at 12px.
        paint.textSize = r * if (text.length > 2) 0.9f else 1.2f
        // Subtracting half of descent plus ascent moves the baseline so the glyphs centre on the
        // circle's centre at y = r.
        canvas.drawText(text, width - r, r - (paint.descent() + paint.ascent()) / 2, paint)
    }
}
