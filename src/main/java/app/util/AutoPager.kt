/*
 * Connects a SmartRefreshLayout to a PageLoader. Pulling down reloads page 1 and pulling up asks
 * for the next page, each in a coroutine on the main thread. Both listeners share one page
 * counter: refresh resets it to 1 and load-more advances it.
 */
package app.util

import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * 下拉刷新重新加载第 1 页，上拉加载下一页
 */
fun SmartRefreshLayout.setAutoPager(scope: CoroutineScope, pager: PageLoader) {
    val page = Ref.IntRef()
    page.element = 1

    // 下拉刷新回调
    setOnRefreshListener { onRefresh(scope, page, pager, this, it) }

    // 上拉加载更多回调
    setOnLoadMoreListener { onLoadMore(scope, page, pager, this, it) }
}

fun onRefresh(
    scope: CoroutineScope,
    page: Ref.IntRef,
    pager: PageLoader,
    refreshLayout: SmartRefreshLayout,
    refreshLayout2: RefreshLayout
) {
    scope.launch(Dispatchers.Main) {
        page.element = 1
        val load = pager.loadPage(1)
        refreshLayout.finishRefresh()
        // A false result means there are no further pages, so the footer is marked as having no
        // more data.
        if (!load) refreshLayout.finishLoadMoreWithNoMoreData()
        else refreshLayout.finishLoadMore()
    }
}

fun onLoadMore(
    scope: CoroutineScope,
    page: Ref.IntRef,
    pager: PageLoader,
    refreshLayout: SmartRefreshLayout,
    refreshLayout2: RefreshLayout
) {
    scope.launch(Dispatchers.Main) {
        // The counter is incremented before the call, so the first load-more after setup or
        // refresh asks for page 2.
        pager.loadNextPage(++page.element).let {
            if (!it) refreshLayout.finishLoadMoreWithNoMoreData()
            else refreshLayout.finishLoadMore()
        }
    }
}

// 加载第 1 页并按结果更新关联的刷新控件
suspend fun dispatchLoad(pager: PageLoader) {
    // If getRefreshLayout returns null, the page still loads but no footer is updated.
    if (pager.loadPage(1))
        pager.getRefreshLayout()?.finishLoadMore()
    else pager.getRefreshLayout()?.finishLoadMoreWithNoMoreData()
}
