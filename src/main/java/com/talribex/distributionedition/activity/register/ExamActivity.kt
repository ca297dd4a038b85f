/*
 * Loads the exam page in a WebView and gives its JavaScript a bridge that hands out the current
 * user's key and lets the page close this screen or report success. On success the task is
 * restarted at the certification progress screen.
 */
package com.talribex.distributionedition.activity.register

import android.content.Intent
import android.webkit.JavascriptInterface
import android.widget.TextView
import user.UserHolder
import com.quadera.lib.activity.WebViewActivity
import com.talribex.distributionedition.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ExamActivity : WebViewActivity() {
    private lateinit var key: String
    override fun initWebView() {
        super.initWebView()
        // A user without a key gives the page an empty token rather than null.
        key = UserHolder.getUser().key ?: ""
        webView().apply {
            settings?.javaScriptCanOpenWindowsAutomatically = true
            addJavascriptInterface(JsBridge(), "device")
        }
    }

    override fun updateTitle() {
        // The action bar shows the loaded page's own title.
        findViewById<TextView>(R.id.UI_ActionBar_Title).text = webView().title
    }

    // Exposed to the page's JavaScript as "device"
    inner class JsBridge {
        @JavascriptInterface
        fun getToken() = key

        @JavascriptInterface
        fun goBack() {
            // Bridge calls arrive on a WebView background thread, so finishing and starting
            // screens is moved to the main dispatcher.
            launch(Dispatchers.Main) {
                finish()
            }
        }

        @JavascriptInterface
        fun onSuccess() {
            launch(Dispatchers.Main) {
                startActivity(
                    Intent(this@ExamActivity, CertProcessActivity::class.java).apply {
                        // Clearing the task keeps the user from returning to the exam or earlier
                        // registration screens.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    }
                )
            }
        }
    }
}
