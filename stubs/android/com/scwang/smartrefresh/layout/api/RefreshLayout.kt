// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout.api): not served here; only the members this app calls.
package com.scwang.smartrefresh.layout.api

import android.view.View
import com.scwang.smartrefresh.layout.constant.RefreshState
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

interface RefreshLayout {
    val state: RefreshState
    val isNoMoreData: Boolean
    fun setRefreshHeader(header: RefreshHeader): RefreshLayout
    fun setOnRefreshListener(listener: OnRefreshListener?): RefreshLayout
    /** Also enables loading more. */
    fun setOnLoadMoreListener(listener: OnLoadMoreListener?): RefreshLayout
    fun setEnableLoadMore(enabled: Boolean): RefreshLayout
    /** Starts a refresh as a pull would; false when one is running already. */
    fun autoRefresh(): Boolean
    /** Starts loading more as a pull-up would; false when busy, disabled or out of data. */
    fun autoLoadMore(): Boolean
    fun finishRefresh(): RefreshLayout
    fun finishLoadMore(): RefreshLayout
    fun finishLoadMoreWithNoMoreData(): RefreshLayout
}

interface RefreshHeader {
    val view: View
    fun onStateChanged(state: RefreshState)
}
