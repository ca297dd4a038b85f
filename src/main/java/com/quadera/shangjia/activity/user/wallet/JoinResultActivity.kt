/*
 * Result screen with one button that restarts MainActivity as the root of a fresh task.
 */
package com.quadera.shangjia.activity.user.wallet

import android.content.Intent
import android.view.View
import android.widget.Button

import com.quadera.lib.activity.StaticActivity
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.main.MainActivity

class JoinResultActivity : StaticActivity() {
    // layout resource id
    override fun getMainLayoutId() = R.layout.activity_join_result

    override fun initContent() {
        findViewById<Button>(R.id.UI_BackHomePage).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        // Looks the button up again by id and compares the view by equality.
        if(v == findViewById<Button>(R.id.UI_BackHomePage) ) {
            val intent = Intent(this, MainActivity::class.java).apply {
                // CLEAR_TASK only works together with NEW_TASK, and it removes this screen from
                // the back stack.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            startActivity(intent)
        }
    }
}
