package com.talribex.distributionedition.activity.main

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.util.dpToPxRounded

/** Spacing of the home order lists: each row keeps 8dp below it. */
class MainPageItemDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.bottom = 8.dpToPxRounded()
    }
}
