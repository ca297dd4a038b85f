/*
 * Hosts a WebView in the content layout's UI_Web frame and loads the url extra. initContent gets
 * the WebView from WebViewLifecycleBinder and adds it to the frame. It then runs initWebView,
 * initTitle and onContentReady in that order before loadUrl, so subclass hooks see a WebView that
 * is already in the page before the first load starts.
 */
package com.quadera.lib.activity

import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import app.dialog.WebViewLifecycleBinder
import com.talribex.distributionedition.R
import com.talribex.distributionedition.bean.WebViewBean

/**
 * 网页页面。Intent extras: `title`（标题，空则用网页标题）、`url`、`canBackStack`（返回键先回退网页历史）
 */
open class WebViewActivity : StaticActivity() {
    lateinit var frame: FrameLayout
    private lateinit var web: WebView

    open fun webView(): WebView = web

    fun getWebView(): WebView = webView()

    /**
     * Rebuilt from the intent on every call; missing extras become empty strings, so loadUrl
     * receives an empty url when none was passed.
     */
    fun getWebParams() = WebViewBean(intent.getStringExtra("title") ?: "", "", intent.getStringExtra("url") ?: "")

    override fun getMainLayoutId(): Int = R.layout.activity_web_view

    override fun initContent() {
        frame = findViewById(R.id.UI_Web)
        web = WebViewLifecycleBinder().bindWebView(this)
        frame.addView(web)
        initWebView()
        initTitle()
        onContentReady()
        web.loadUrl(getWebParams().url)
    }

    /** 设置WebView；子类先调用super */
    open fun initWebView() {
        web.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) = updateTitle()
        }
    }

    open fun initTitle() {
        findViewById<TextView>(R.id.UI_ActionBar_Title).text = getWebParams().title
    }

    /** 网页标题到达时调用：没有传入标题时显示网页标题 */
    open fun updateTitle() {
        if (getWebParams().title.isEmpty()) findViewById<TextView>(R.id.UI_ActionBar_Title).text = web.title
    }

    /** WebView已加入页面、加载url之前调用（可在此注入JS接口） */
    open fun onContentReady() {}

    override fun onBackPressed() {
        if (intent.getBooleanExtra("canBackStack", false) && web.canGoBack()) web.goBack() else super.onBackPressed()
    }
}
