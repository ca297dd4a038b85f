/*
 * Checks that WebViewActivity, started with title and url extras, shows that title in its action
 * bar and hands exactly that url to its WebView.
 */
package com.talribex.distributionedition.start

import android.content.Intent
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.quadera.lib.activity.WebViewActivity
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    @Test
    fun showsTheTitleAndLoadsTheUrl() {
        // This class has no @BeforeClass hook, so Backend.server is first read here. Robolectric's
        // shadow WebView records lastLoadedUrl without fetching the page.
        val url = Backend.server.baseUrl + "/helper/privacy_agreement.html"
        val intent = Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java)
            .putExtra("title", "隐私协议").putExtra("url", url)
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        assertEquals("隐私协议", activity.findViewById<TextView>(R.id.UI_ActionBar_Title).text.toString())
        assertEquals(url, shadowOf(activity.getWebView()).lastLoadedUrl)
    }
}
