/*
 * Shows one of four full-screen states (loading, content, empty or error) inside a FrameLayout
 * that can sit under an action bar. onCreate builds this layout and may start inflating the
 * content view on a background dispatcher, then shows the loading page and calls the subclass's
 * loadData. Each show method takes the mutex and returns early if that state is already current.
 * Otherwise it hides the current view, creates and caches the state's view on first use, and
 * passes it to updatePage, which re-shows it or adds it to the root. Tapping the empty or error
 * page goes back through the loading page and calls retryLoad.
 */
package com.quadera.lib.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.FrameLayout
import app.views.frameLayout
import app.views.linearLayout
import app.views.setContentViews
import com.talribex.distributionedition.R
import app.progress.CircleProgressDrawable
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/*
 * 结构：ActionBar,  RootView, Loading状态View
 * 流程：结构加载 -》 RootView显示 -》 加载状态 -》 内容加载 -》 内容显示 -》显示状态
 */

abstract class DynamicActivity : CoroutineActivity() {

    private var loadingView: View? = null
    private var errorView: View? = null
    private var emptyView: View? = null
    private var contentView: View? = null
    private var currentView: View? = null
    private lateinit var rootView: FrameLayout
    private var contentDeferred: Deferred<View?>? = null

    open suspend fun showEmptyPage(currentV: View? = null) {
        // withLock is inline, so the early return leaves the whole function and the mutex is still
        // released; pageState is passed as the lock owner value.
        updateLock.withLock(pageState) {
            if (pageState == STATE_EMPTY) return
            pageState = STATE_EMPTY
            currentView?.visibility = View.INVISIBLE
            // A caller-supplied view is shown as it is. It is not cached and gets no click
            // listener, so tapping it starts no retry.
            currentView = currentV ?: (emptyView ?: (createEmptyView().apply {
                setOnClickListener(this@DynamicActivity)
                emptyView = this
            }))
            updatePage()
        }
    }

    /**
     * 显示错误
     */
    open suspend fun showErrorPage(currentV: View? = null) {
        updateLock.withLock(pageState) {
            if (pageState == STATE_ERROR) return
            pageState = STATE_ERROR
            currentView?.visibility = View.INVISIBLE
            currentView = currentV ?: (errorView ?: (createErrorView().apply {
                setOnClickListener(this@DynamicActivity)
                errorView = this
            }))
            updatePage()
        }
    }

    /**
     * 显示数据加载中
     */
    open suspend fun showLoadingPage() {
        updateLock.withLock(pageState) {
            if (pageState == STATE_LOADING) return
            pageState = STATE_LOADING
            currentView?.visibility = View.INVISIBLE
            currentView = loadingView ?: (createLoadingView().apply {
                setOnClickListener(this@DynamicActivity)
                loadingView = this
            })
            updatePage()
        }
    }

    /**
     * 显示数据
     */
    open suspend fun showContentPage() {
        updateLock.withLock(pageState) {
            if (pageState == STATE_CONTENT) return
            pageState = STATE_CONTENT
            // If background inflation was started, wait for its result. A null result, from no
            // deferred or from a failed inflation with nothing cached, falls through to
            // createMainView below on the calling coroutine's thread.
            if (contentView == null) {
                contentView = contentDeferred?.await()
            }
            currentView?.visibility = View.INVISIBLE
            currentView = contentView ?: createMainView().also { contentView = it }
            // onContentReady runs only when the content view is first added to rootView, not when
            // it is shown again after an empty or error page.
            updatePage {
                onContentReady()
            }
        }
    }

    /**
     * 获取Title
     */
    open fun getActionBarTitle(): String? = null

    /**
     * Needs currentView set and rootView assigned in onCreate, or the !! throws. Example: after
     * loading, then error, then loading again, the loading view is already a child, so it is only
     * made visible and init is skipped.
     */
    fun updatePage(init: (() -> Unit)? = null) {
        if (rootView.indexOfChild(currentView!!) != -1) {
            currentView!!.visibility = View.VISIBLE
        } else {
            rootView.addView(currentView)
            init?.invoke()
        }
    }

    open fun createErrorView(): View = View.inflate(this, R.layout.page_error, null)

    open fun createLoadingView(): View {
        val view = View.inflate(this, R.layout.page_loading, null)
        view.findViewById<ProgressBar>(R.id.UI_ProgressBar)
            .indeterminateDrawable = CircleProgressDrawable().apply {
            setColor(0xFF888888.toInt())
        }
        return view
    }

    @Suppress("SpellCheckingInspection")
    open fun getMainLayoutId(): Int? = null

    open fun createMainView(): View {
        // Throws unless a subclass overrides getMainLayoutId or this method.
        return View.inflate(this, getMainLayoutId()!!, null)
    }

    /**
     * A subclass can return false to skip background inflation; showContentPage then inflates the
     * content the first time it runs.
     */
    open fun isContentAsync() = contentAsync

    abstract suspend fun loadData()

    abstract fun onContentReady()

    /**
     * False when the content view was never added or is hidden behind another page.
     */
    fun isContentVisible() = contentView?.parent != null && contentView!!.visibility == View.VISIBLE

    abstract suspend fun retryLoad()

    open fun createEmptyView(): View = View.inflate(this, R.layout.page_empty, null)

    fun createActionBar(): View {
        val view = inflateActionBar()
        // Both lookups are null-safe, so an overridden inflateActionBar may leave out the back
        // button or the title.
        view.findViewById<ImageView>(R.id.UI_ActionBar_Back)?.setOnClickListener(this)
        view.findViewById<TextView>(R.id.UI_ActionBar_Title)
            ?.setText(getActionBarTitle())
        view.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        return view
    }

    open fun shouldShowActionBar() = true

    private var contentAsync = true

    override fun onClick(v: View?) {
        if (v?.id == R.id.UI_ActionBar_Back) {
            onBackPressed()
        } else if (v == emptyView || v == errorView) {
            // The tapped page stays disabled until retryLoad returns, so repeated taps cannot
            // start overlapping retries.
            v?.isEnabled = false
            launch {
                showLoadingPage()
                retryLoad()
                v?.isEnabled = true
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Started before the layout is built so that inflation overlaps setup; showContentPage
        // awaits it.
        if (isContentAsync()) {
            // Build the content layout in the background; fall back to the current content view on failure
            contentDeferred = async(Dispatchers.Default) {
                try {
                    createMainView()
                } catch (e: Exception) {
                    contentView
                }
            }
        }
        val contentView: View = if (shouldShowActionBar()) {
            linearLayout(
                LinearLayout.VERTICAL,
                children = *arrayOf(
                    createActionBar(),
                    frameLayout().apply {
                        // Must be assigned here, before any show method runs, because updatePage
                        // adds children to rootView.
                        this@DynamicActivity.rootView = this
                    }
                )
            )
        } else {
            frameLayout().apply {
                this@DynamicActivity.rootView = this
            }
        }
        setContentViews(contentView)
        // The loading page is shown before loadData, which moves pageState off its initial value.
        launch {
            showLoadingPage()
            loadData()
        }
    }

    /**
     * Drops the cached page views; pageState is left as it is.
     */
    override fun onDestroy() {
        loadingView = null
        errorView = null
        emptyView = null
        contentView = null
        currentView = null
        super.onDestroy()
    }

    suspend fun waitForContentVisible() {
        // Checks every 16 ms. If content is never shown, it keeps looping until the coroutine is
        // cancelled.
        while (!isContentVisible()) {
            delay(16)
        }
    }

    /**
     * 填充ActionBar
     */
    open fun inflateActionBar(): View = View.inflate(this, R.layout.action_bar, null)

    companion object {
        // The show methods compare pageState with these to skip a switch to the state already
        // shown.
        private const val STATE_LOADING = 0
        private const val STATE_CONTENT = 1
        private const val STATE_EMPTY = 2
        private const val STATE_ERROR = 3
    }

    /**
     * -1 matches no state, so the first show call always goes ahead.
     */
    private var pageState: Int = -1

    /**
     * Serializes page switches, including the await in showContentPage, so two show calls cannot
     * interleave their hide and replace steps.
     */
    private val updateLock = Mutex()
}
