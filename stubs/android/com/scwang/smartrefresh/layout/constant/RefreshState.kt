// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout.constant): not served here; only the members this app calls.
package com.scwang.smartrefresh.layout.constant

enum class RefreshState { None, Refreshing, Loading }
