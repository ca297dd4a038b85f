/*
 * Switches a fragment's single FrameLayout root between a loading page, an empty page, an error
 * page and the main content page. Each page view is built once, cached and added to the root, and
 * switching only hides the old page and shows the new one. The main content view can be inflated
 * ahead of time on a background coroutine, and all page switches run under one mutex. Startup
 * shows the loading page and then calls loadContent. Clicking the empty or error page shows
 * loading again and calls retryLoad.
 */
package com.quadera.lib.activity

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import app.views.ViewUtils
import com.talribex.distributionedition.R
import app.progress.CircleProgressDrawable
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 动态显示加载页、空页、错误页和主界面
 */
abstract class DynamicFragment : CoroutineFragment() {
    private lateinit var rootView: FrameLayout

    // 加载页
    private var loadingView: View? = null

    // 错误页
    private var errorView: View? = null

    // 空页
    private var emptyView: View? = null

    // 内容页
    private var contentView: View? = null

    // 当前页
    private var currentView: View? = null

    // 异步内容创建
    private var contentDeferred: Deferred<View?>? = null

    /**
     * Page state: -1 before any page is shown, 0 loading, 1 content, 2 empty, 3 error.
     */
    private var pageState: Int = -1
    /**
     * Serializes the show methods so that two switches cannot interleave their hide, assign and
     * add steps.
     */
    protected val updateLock = Mutex()

    /** 是否在onCreateView中异步预先创建主内容视图 **/
    protected var loadingEnabled: Boolean = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (isLoadingEnabled()) {
            // Starts inflating the main view early on Dispatchers.Default, so showContentPage can
            // await it instead of inflating on the caller. If createMainView throws, the deferred
            // yields whatever contentView holds at that moment.
            contentDeferred = async(Dispatchers.Default) {
                try {
                    createMainView()
                } catch (e: Exception) {
                    contentView
                }
            }
        }
        rootView = ViewUtils.createFrameLayoutForFragment(this)
        return rootView
    }

    /**
     * 显示加载
     */
    open suspend fun showLoadingPage() {
        // 以当前页面状态作为锁的持有者
        updateLock.withLock(pageState) {
            // withLock is inline, so this return leaves showLoadingPage and still releases the
            // lock. A repeated request for the page already shown does nothing.
            if (pageState == 0) {
                return
            }
            pageState = 0

            // The old page is only hidden, not removed, so switching back to it later reaches the
            // VISIBLE branch of updatePage.
            currentView?.visibility = View.INVISIBLE
            currentView = loadingView
                ?: createLoadingView().also {
                    it.setOnClickListener(this@DynamicFragment)
                    loadingView = it
                }
            updatePage()
        }
    }

    /**
     * 显示主页
     */
    open suspend fun showContentPage() {
        updateLock.withLock(pageState) {
            if (pageState == 1) {
                return
            }
            pageState = 1

            if (contentView == null) {
                // This uses the pre-created view when one exists. If the deferred is null or
                // yields null, the elvis below inflates on the current thread.
                contentView = contentDeferred?.await()
            }

            currentView?.visibility = View.INVISIBLE
            currentView = contentView
                ?: createMainView().also {
                    contentView = it
                }
            // onPageShown is passed only here, so it fires once, when the content view is first
            // added to the root.
            updatePage(::onPageShown)
        }
    }

    /**
     * 显示空页
     */
    open suspend fun showEmptyPage(page: View? = null) {
        updateLock.withLock(pageState) {
            // While the state is already 2, a different custom page passed in is ignored.
            if (pageState == 2) {
                return
            }
            pageState = 2

            currentView?.visibility = View.INVISIBLE
            // A caller-supplied page takes priority over the cached default and is not cached. It
            // also gets no click listener, so tapping it does not retry.
            currentView = page
                ?: emptyView
                ?: createEmptyView().also {
                    it.setOnClickListener(this@DynamicFragment)
                    emptyView = it
                }
            updatePage()
        }
    }

    /**
     * 显示错误页
     */
    open suspend fun showErrorPage(page: View? = null) {
        updateLock.withLock(pageState) {
            if (pageState == 3) {
                return
            }
            pageState = 3

            currentView?.visibility = View.INVISIBLE
            currentView = page
                ?: errorView
                ?: createErrorView().also {
                    it.setOnClickListener(this@DynamicFragment)
                    errorView = it
                }
            updatePage()
        }
    }

    /**
     * 将当前页添加到根布局，已添加过则重新显示
     */
    private fun updatePage(onShown: (() -> Unit)? = null) {
        // Safe to assert, because every caller assigns currentView just before calling this.
        val currentView = this.currentView!!
        if (rootView.indexOfChild(currentView) != -1) {
            currentView.visibility = View.VISIBLE
        } else {
            // A newly added view is visible by default, so no visibility change is needed here.
            rootView.addView(currentView)
            onShown?.invoke()
        }
    }

    /**
     * 点击错误或空页
     */
    override fun onClick(v: View?) {
        // Reference comparison: only the cached default empty and error views trigger a retry.
        if (v == emptyView || v == errorView) {
            // Disabled until retryLoad returns, so repeated taps cannot start overlapping retries.
            v?.isEnabled = false
            launch {
                showLoadingPage()
                retryLoad()
                v?.isEnabled = true
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        launch {
            // 显示加载
            showLoadingPage()
            // 加载内容
            loadContent()
        }
    }

    /**
     * 是否异步预先创建主内容视图
     */
    protected open fun isLoadingEnabled(): Boolean {
        return loadingEnabled
    }

    /**
     * 创建加载页
     */
    protected open fun createLoadingView(): View = View.inflate(context, R.layout.page_loading, null).apply {
        // 将进度条的不确定动画替换为灰色圆形进度
        val pb: ProgressBar = findViewById(R.id.UI_ProgressBar)
        val drawable = CircleProgressDrawable()
        drawable.setColor(Color.GRAY)
        pb.indeterminateDrawable = drawable
    }

    /**
     * 创建空页
     */
    protected open fun createEmptyView(): View = View.inflate(context, R.layout.page_empty, null)

    /**
     * 创建错误页
     */
    protected open fun createErrorView(): View = View.inflate(context, R.layout.page_error, null)

    /**
     * 创建主内容视图
     */
    protected open fun createMainView(): View {
        // A subclass must override getMainLayoutId or createMainLayout; with neither, the null
        // layout id throws here.
        return View.inflate(context, createMainLayout()!!, null)
    }

    /**
     * 子类创建主内容布局（子类写 getMainLayoutId() 或 createMainLayout() 都可）
     */
    protected open fun createMainLayout(): Int? {
        return getMainLayoutId()
    }

    protected open fun getMainLayoutId(): Int? = null

    /**
     * 主内容页首次添加到根布局时回调，供子类实现
     */
    abstract fun onPageShown()

    /**
     * 加载内容
     */
    abstract suspend fun loadContent()

    /**
     * 点击空页和错误页时触发内容加载
     */
    protected abstract suspend fun retryLoad()

    override fun onDestroyView() {
        // These cached views belong to the destroyed root. Clearing them makes the next view
        // lifecycle rebuild and re-add fresh instances.
        loadingView = null
        errorView = null
        emptyView = null
        contentView = null
        currentView = null

        super.onDestroyView()
    }
}
