/*
 * Web view screen that shows the title from its web parameters in the action bar.
 */
package com.talribex.distributionedition.activity

import android.widget.TextView

import com.quadera.lib.activity.WebViewActivity
import com.talribex.distributionedition.R

class AdActivity : WebViewActivity() {
    override fun initTitle() {
        findViewById<TextView>(R.id.UI_ActionBar_Title).text = getWebParams().title
    }
}
