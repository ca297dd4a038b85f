/*
 * Shows a result page whose content depends on the integer "type" extra, which is 0 when absent.
 * Only type 0 is filled in: a failed-review image and heading, the "tip" extra as the message, and
 * a button that reopens ID card upload.
 */
package com.talribex.distributionedition.activity.register

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.quadera.lib.activity.StaticActivity
import com.talribex.distributionedition.R

class TipActivity : StaticActivity() {

    override fun getMainLayoutId(): Int {
        return R.layout.activity_tip
    }

    override fun initContent() {
        val type = intent.getIntExtra("type", 0)
        val tip = intent.getStringExtra("tip")
        if (type == 0) {
            findViewById<ImageView>(R.id.UI_Image).setImageResource(R.drawable.ic_error_tips)
            findViewById<TextView>(R.id.UI_Subject).text = "审核不通过"
            findViewById<TextView>(R.id.UI_Tip).text = tip
            findViewById<Button>(R.id.UI_Button).let {
                it.text = "重新认证"
                it.setOnClickListener(this::openUploadIDCard)
            }
        }

    }

    private fun openUploadIDCard(v: View) {
        val intent = Intent(this, UploadIDCardActivity::class.java)
        // Passes status 3 to UploadIDCardActivity, then finishes so this page does not stay on the
        // back stack.
        intent.putExtra("status", 3)
        startActivity(intent)
        finish()
    }

    companion object {

    }

}
