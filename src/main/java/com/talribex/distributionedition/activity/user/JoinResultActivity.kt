/*
 * Shows a static result page with one button that leads home; the listener registered in
 * initContent routes that button's click through onClick.
 */
package com.talribex.distributionedition.activity.user

import android.content.Intent
import android.view.View
import android.widget.Button
import com.quadera.lib.activity.StaticActivity
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.main.MainActivity

class JoinResultActivity : StaticActivity() {

    override fun onClick(v: View?) {
        super.onClick(v)
        when (v) {
            findViewById<Button>(R.id.UI_BackHomePage) -> {
                val intent = Intent(this, MainActivity::class.java)
                // Clearing the task and starting a new one leaves MainActivity as the only
                // activity, so Back cannot return to this page.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }

        }
    }

    override fun getMainLayoutId() = R.layout.activity_join_result

    override fun initContent() {
        findViewById<Button>(R.id.UI_BackHomePage).setOnClickListener(this)
    }

}
