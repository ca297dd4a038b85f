// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout): not served here; only the members this app calls.
package com.scwang.smartrefresh.layout

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.scwang.smartrefresh.layout.api.RefreshHeader
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.constant.RefreshState
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

/**
 * A frame around one content view. Pulling down (60 dp) while the content is at its top refreshes;
 * pulling up while it is at its end loads more. The header shows while refreshing.
 */
class SmartRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs), RefreshLayout {
    override var state = RefreshState.None; private set
    override var isNoMoreData = false; private set
    private var header: RefreshHeader? = null
    private var refreshListener: OnRefreshListener? = null
    private var loadMoreListener: OnLoadMoreListener? = null
    private var enableLoadMore = false
    private var downY = 0f
    private val trigger = 60 * resources.displayMetrics.density

    override fun setRefreshHeader(header: RefreshHeader) = apply {
        this.header?.let { removeView(it.view) }
        this.header = header
        header.view.visibility = View.GONE
        addView(header.view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
    }

    override fun setOnRefreshListener(listener: OnRefreshListener?) = apply { refreshListener = listener }
    override fun setOnLoadMoreListener(listener: OnLoadMoreListener?) = apply { loadMoreListener = listener; enableLoadMore = true }
    override fun setEnableLoadMore(enabled: Boolean) = apply { enableLoadMore = enabled }

    /**
     * Calls the refresh listener at once within this call, whereas the library first animates the
     * header open.
     */
    override fun autoRefresh(): Boolean {
        if (state != RefreshState.None) return false
        isNoMoreData = false
        setState(RefreshState.Refreshing)
        refreshListener?.onRefresh(this)
        return true
    }

    override fun autoLoadMore(): Boolean {
        if (state != RefreshState.None || !enableLoadMore || isNoMoreData) return false
        setState(RefreshState.Loading)
        loadMoreListener?.onLoadMore(this)
        return true
    }

    /**
     * Returns to None at once; the library plays the header's finish animation first.
     */
    override fun finishRefresh() = apply { if (state == RefreshState.Refreshing) setState(RefreshState.None) }
    override fun finishLoadMore() = apply { if (state == RefreshState.Loading) setState(RefreshState.None) }
    /**
     * Only sets the flag: no footer is shown here, while the library's footer shows its
     * no-more-data state.
     */
    override fun finishLoadMoreWithNoMoreData() = apply { isNoMoreData = true; finishLoadMore() }

    private fun setState(state: RefreshState) {
        this.state = state
        header?.view?.visibility = if (state == RefreshState.Refreshing) View.VISIBLE else View.GONE
        header?.onStateChanged(state)
    }

    private fun content(): View? = (0 until childCount).map { getChildAt(it) }.firstOrNull { it != header?.view }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) downY = ev.y
        if (ev.actionMasked != MotionEvent.ACTION_MOVE) return false
        val dy = ev.y - downY
        return (dy > trigger / 4 && content()?.canScrollVertically(-1) != true) ||
                (dy < -trigger / 4 && enableLoadMore && content()?.canScrollVertically(1) != true)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) downY = ev.y
        if (ev.actionMasked == MotionEvent.ACTION_UP) {
            val dy = ev.y - downY
            if (dy >= trigger) autoRefresh() else if (-dy >= trigger) autoLoadMore()
        }
        return true
    }
}
