// Stand-in for Umeng analytics (com.umeng.analytics): not served here; only the members this app calls.
package com.umeng.analytics

/** Nothing is collected here; the chosen mode is kept. */
object MobclickAgent {
    var pageMode = PageMode.AUTO; private set

    @JvmStatic
    fun setPageCollectionMode(mode: PageMode) { pageMode = mode }

    enum class PageMode { AUTO, MANUAL }
}
