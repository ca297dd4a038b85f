/*
 * Shows a notice page in a WebView. When the activity is started with the init extra set, it adds
 * a bottom button once the page finishes loading. Tapping the button opens SubscribeActivity and
 * closes this screen.
 */
package com.talribex.distributionedition.activity.register

import android.content.Intent
import android.view.Gravity
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import app.util.dpToPxRounded
import app.views.button
import com.quadera.lib.activity.WebViewActivity

class NoticeActivity : WebViewActivity() {
    private var selectButton: Button? = null
    override fun initWebView() {
        super.initWebView()
        // This client replaces whatever client the base setup installed on the WebView.
        webView().webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Added once: redirects and reloads finish pages again.
                if (intent.getBooleanExtra("init", false) && selectButton == null) {
                    frame.addView(
                        button(
                            "选择培训场次",
                            layoutParams = FrameLayout.LayoutParams(-1, 48.dpToPxRounded(), Gravity.BOTTOM).apply {
                                setMargins(25.dpToPxRounded(), 10.dpToPxRounded(), 25.dpToPxRounded(), 10.dpToPxRounded())
                            }).apply {
                            setOnClickListener(this@NoticeActivity)
                            selectButton = this
                        }
                    )
                }
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Returning false lets the WebView load every link itself instead of handing it to
                // another app.
                return false
            }
        }
    }

    override fun onClick(view: View?) {
        super.onClick(view)
        when (view) {
            selectButton -> {
                startActivity(Intent(this, SubscribeActivity::class.java))
                // Finishing keeps the notice off the back stack after moving on.
                finish()
            }
        }
    }
}
