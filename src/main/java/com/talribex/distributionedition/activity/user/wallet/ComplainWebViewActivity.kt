/*
 * Opens a web page whose scripts may open windows on their own and can call device.getToken() to
 * read the current user's key.
 */
package com.talribex.distributionedition.activity.user.wallet

import user.UserHolder
import android.webkit.JavascriptInterface
import com.quadera.lib.activity.WebViewActivity

class ComplainWebViewActivity : WebViewActivity() {
    override fun onContentReady() {
        super.onContentReady()
        getWebView().let {
            it.settings?.setJavaScriptCanOpenWindowsAutomatically(true)
            it.addJavascriptInterface(TokenBridge(), "device")
        }
    }

    inner class TokenBridge {
        @JavascriptInterface
        fun getToken(): String = token
    }

    /**
     * Read once on the first call and then cached; a null key becomes an empty string.
     */
    private val token by lazy {
        UserHolder.getUser().key.orEmpty()
    }
}
