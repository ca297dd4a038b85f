/*
 * Creates a WebView with JavaScript and DOM storage on and the HTTP cache off. It ties the view's
 * resume, pause and destroy to an activity lifecycle through one stored observer that removes
 * itself on destroy. The returned view is not added to any layout here, so the caller must place
 * it.
 */
package app.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

// ===== 绑定生命周期，返回 Activity 内的 webView =====
class WebViewLifecycleBinder {

    // ===== 内部状态 =====
    private var lifecycleObserver: LifecycleEventObserver? = null

    // ===== 公开接口：在 Activity 中使用 =====
    fun bindWebView(activity: AppCompatActivity): WebView {
        val webView = createWebView(activity)

        // 绑定生命周期
        lifecycleObserver = LifecycleEventObserver { _, event ->
            when (event) {
                // WebView.onResume and onPause resume and pause its extra processing, such as
                // animations, in step with the activity.
                Lifecycle.Event.ON_RESUME -> {
                    webView.onResume()
                }

                Lifecycle.Event.ON_PAUSE -> {
                    webView.onPause()
                }

                Lifecycle.Event.ON_DESTROY -> {
                    webView.destroy()
                    // 解绑并清空引用
                    lifecycleObserver?.let { activity.lifecycle.removeObserver(it) }
                    lifecycleObserver = null
                }

                else -> { /* No-op for other events */
                }
            }
        }
        activity.lifecycle.addObserver(lifecycleObserver!!)

        return webView
    }

    // ===== 创建并配置 WebView =====
    @SuppressLint("SetJavaScriptEnabled")
    fun createWebView(context: Context): WebView {
        // Built on the application context, so the view's context is not the activity it is bound
        // to.
        val webView = WebView(context.applicationContext)
        val webSettings = webView.settings
        // The HTTP cache is off, so every load goes to the network.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings.javaScriptEnabled = true      // 开启 JavaScript
        webSettings.domStorageEnabled = true      // 开启本地存储
        return webView
    }
}
