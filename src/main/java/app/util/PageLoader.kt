package app.util

import com.scwang.smartrefresh.layout.api.RefreshLayout

/** A paged list driven by AutoPager: both loads return true while more pages remain. */
interface PageLoader {
    /** Loads [page] (1) in place of the list shown. */
    suspend fun loadPage(page: Int): Boolean

    /** Appends [page] to the list shown. */
    suspend fun loadNextPage(page: Int): Boolean

    fun getRefreshLayout(): RefreshLayout?
}
