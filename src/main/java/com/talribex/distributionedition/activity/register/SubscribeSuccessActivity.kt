/*
 * Requests the booking list and shows the first entry's training date, session, address, contact
 * and phone, with the empty page when the list is null or empty and the error page when the
 * request fails or returns no data. retryLoad simply reruns loadData. Tapping the notice view
 * opens NoticeActivity with a title and the notice URL.
 */
package com.talribex.distributionedition.activity.register

import android.annotation.SuppressLint
import android.content.Intent
import android.view.View
import android.widget.TextView

import com.quadera.lib.activity.DynamicActivity
import com.talribex.distributionedition.R
import com.talribex.distributionedition.request.API
import com.talribex.distributionedition.request.URL

/**
 * 预约成功
 */
class SubscribeSuccessActivity : DynamicActivity() {

    override fun getMainLayoutId(): Int = R.layout.activity_subscribe_success

    override fun getActionBarTitle(): String? = "预约成功"

    override fun onContentReady() {
        // The activity itself is the listener; onClick recognises this view by comparing the
        // tapped view with a fresh lookup of the same id.
        findViewById<TextView>(R.id.UI_Notice).setOnClickListener(this)
    }

    @SuppressLint("SetTextI18n")
    override suspend fun loadData() {
        val response = API.getSubscribeList(false)
        if (response.isOk && response.data != null) {
            val subscribeList = response.data!!.list
            // Only the first entry is displayed, and the size check guards the index 0 reads
            // below.
            if (subscribeList != null && subscribeList.size > 0) {
                showContentPage()
                findViewById<TextView>(R.id.UI_Date).text = "培训时间：".plus(subscribeList[0].date)
                findViewById<TextView>(R.id.UI_Time).text = "培训场次：".plus(subscribeList[0].time)
                findViewById<TextView>(R.id.UI_Company).text = "培训地址：".plus(subscribeList[0].address)
                findViewById<TextView>(R.id.UI_Contact).text = "联系人：".plus(subscribeList[0].contactName)
                findViewById<TextView>(R.id.UI_Phone).text = "联系电话：".plus(subscribeList[0].contactPhone)
            } else {
                showEmptyPage()
            }
        } else {
            showErrorPage()
        }
    }

    override suspend fun retryLoad() {
        loadData()
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        when {
            v == findViewById<TextView>(R.id.UI_Notice) -> {
                val noticeIntent = Intent(this, NoticeActivity::class.java)
                noticeIntent.putExtra("title", "帮手须知")
                noticeIntent.putExtra("url", URL.noticeUrl)
                startActivity(noticeIntent)
            }
        }
    }
}
