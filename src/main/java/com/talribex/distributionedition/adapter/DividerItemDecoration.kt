/*
 * Draws a one-pixel divider under each row on screen: getItemOffsets reserves the gap and onDraw
 * paints it in that gap.
 */
package com.talribex.distributionedition.adapter

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A 1 px grey line under each row of a vertical list. */
class DividerItemDecoration : RecyclerView.ItemDecoration() {
    private val paint = Paint().apply { color = 0xFFEEEEEE.toInt() }

    /**
     * One pixel below every child makes room for the line, so it lies between rows instead of over
     * the next row's top.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, 0, 1)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val bottom = parent.getChildAt(i).bottom.toFloat()
            c.drawRect(parent.paddingLeft.toFloat(), bottom, (parent.width - parent.paddingRight).toFloat(), bottom + 1, paint)
        }
    }
}
