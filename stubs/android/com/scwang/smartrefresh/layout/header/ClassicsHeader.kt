// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout.header): not served here; only the members this app calls.
package com.scwang.smartrefresh.layout.header

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.scwang.smartrefresh.layout.api.RefreshHeader
import com.scwang.smartrefresh.layout.constant.RefreshState

/** The header line shown while refreshing. */
class ClassicsHeader @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null) : TextView(context, attrs), RefreshHeader {
    override val view: View get() = this

    init {
        gravity = Gravity.CENTER
        val pad = (16 * resources.displayMetrics.density).toInt()
        setPadding(0, pad, 0, pad)
        text = "下拉可以刷新"
    }

    /** The colour of the text. */
    fun setAccentColor(color: Int) = apply { setTextColor(color) }

    override fun onStateChanged(state: RefreshState) {
        text = if (state == RefreshState.Refreshing) "正在刷新..." else "下拉可以刷新"
    }
}
