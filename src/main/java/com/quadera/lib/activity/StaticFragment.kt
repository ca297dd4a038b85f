/*
 * Inflates a subclass layout, calls initView once the view exists, and memoises findViewById
 * lookups. viewCache fills lazily in findViewCached and is emptied in onDestroyView before super,
 * so a re-created view never receives views from the old one.
 */
package com.quadera.lib.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * 静态Fragment：onCreateView加载 getLayoutId()，视图创建后调用 initView()
 */
abstract class StaticFragment : CoroutineFragment() {
    private val viewCache = mutableMapOf<Int, View>()

    abstract fun getLayoutId(): Int

    abstract fun initView()

    /**
     * attachToRoot is false because the fragment manager adds the returned view itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    /** Only views found are cached; the cache belongs to the current view and is cleared with it. */
    open fun findViewCached(id: Int): View? =
        viewCache[id] ?: view?.findViewById<View>(id)?.also { viewCache[id] = it }

    open fun clearViewCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        clearViewCache()
        super.onDestroyView()
    }

    override fun onClick(v: View?) {}
}
