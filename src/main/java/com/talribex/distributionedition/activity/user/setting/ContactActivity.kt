/*
 * Shows the emergency contact's name and phone, fetched with API.getEmergencyContactInfo, and lets
 * the user open UpdateContactActivity to change them. The base class drives loading through
 * loadData, and retryLoad repeats the same fetch. When the editor returns RESULT_OK under request
 * code 1, the fetch runs again in a coroutine.
 */
package com.talribex.distributionedition.activity.user.setting

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.quadera.lib.activity.DynamicActivity
import com.talribex.distributionedition.R
import com.talribex.distributionedition.request.API
import kotlinx.coroutines.launch

class ContactActivity: DynamicActivity() {
    override fun getMainLayoutId(): Int = R.layout.ui_activity_logic_contact

    override fun getActionBarTitle(): String = "紧急联系人"

    override suspend fun loadData(){
        loadContactInfo()
    }

    override suspend fun retryLoad() {
        loadData()
    }

    override fun onContentReady() {
        findViewById<Button>(R.id.UI_Submit)!!.setOnClickListener(this)
    }

    suspend fun loadContactInfo() {
        val result = API.getEmergencyContactInfo(false)
        // The content page appears only when the call succeeded and carried data. A failed call or
        // null data shows the error page instead, so the fields are never filled from a missing
        // result.
        if (result.isOk && result.data != null) {
            showContentPage()
            findViewById<TextView?>(R.id.UI_ContactName)!!.text = result.data!!.importName
            findViewById<TextView?>(R.id.UI_ContactPhone)!!.text =result.data!!.importPhone
        } else {
            showErrorPage()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed edit returns early, so the contact is not fetched again.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        if (requestCode == 1) {
            launch {
                loadContactInfo()
            }
        }
    }

    override fun onClick(view: View?) {
        super.onClick(view)
        // super.onClick runs for every click, and only the submit button opens the editor, using
        // request code 1, which onActivityResult checks.
        if (view == findViewById<Button>(R.id.UI_Submit)) {
            val intent = Intent(this, UpdateContactActivity::class.java)
            this.startActivityForResult(intent, 1, null)
        }
    }
}
