/*
 * Runs the booking screen: it loads the session list, then collects a session, equipment for that
 * session and an emergency contact, and submits them. loadData picks the content, empty or error
 * page from the response, and onContentReady fills the address and contact header from the first
 * session and wires the clicks. onClick starts SelectTimeActivity, BuyEquipActivity and
 * AddContactActivity for result, each with its own request code. onActivityResult stores what they
 * return in selectedIndex, equipments and contact, and updates the matching hint texts. submit()
 * requires all three, posts the booking and, on success, starts CertProcessActivity in a fresh
 * task.
 */
package com.talribex.distributionedition.activity.register

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.IdRes
import app.util.ToastUtil
import app.util.getContextColor
import com.quadera.lib.activity.DynamicActivity
import com.talribex.distributionedition.R
import com.talribex.distributionedition.bean.SubscribeBean
import com.talribex.distributionedition.request.API
import com.talribex.distributionedition.request.URL
import java.io.Serializable
import kotlinx.coroutines.launch

class SubscribeActivity : DynamicActivity() {
    
    /**
     * Caches views by layout id in the same way as SelectTimeActivity; ids that aren't found are
     * searched again on each call.
     */
    private val viewCache = mutableMapOf<Int, View>()
    private var timeItems: ArrayList<SubscribeBean.Item>? = null
    private var equipments:ArrayList<SubscribeBean.Item.Equipment>? = null
    private var contact: Map<String, String>? = null
    /**
     * Index into timeItems; stays -1 until SelectTimeActivity returns a choice.
     */
    private var selectedIndex = -1

    /**
     * Request codes that onActivityResult uses to tell the three child screens' results apart.
     */
    private val requestSelectTime = 1
    private val requestBuyEquip = 2
    private val requestContact = 3

    override fun getMainLayoutId(): Int {
        return R.layout.activity_subscribe
    }

    override suspend fun loadData() {
        val response = API.getSubscribeList(false)
        // A failed response or null data shows the error page, and a null or empty list shows the
        // empty page; only a non-empty list is stored in timeItems.
        if (response.isOk && response.data != null) {
            if (!response.data!!.list.isNullOrEmpty()) {
                timeItems = response.data!!.list
                showContentPage()
            }
            else {
                showEmptyPage()
            }
        }
        else {
            showErrorPage()
        }
    }

    override fun onContentReady() {
        // The header always uses the first session; with no items, getOrNull and the ?: ""
        // fallbacks leave both labels with empty values instead of throwing.
        val item = timeItems?.getOrNull(0)
        findCachedView<TextView>(R.id.UI_Company).text = "培训地址：${item?.address ?: ""}"
        findCachedView<TextView>(R.id.UI_Contact).text = "联系方式：${item?.contactName ?: ""} ${item?.contactPhone ?: ""}"
        
        findCachedView<Button>(R.id.UI_Submit)
                .setOnClickListener(this@SubscribeActivity)
        findCachedView<LinearLayout>(R.id.UI_SelectTrain)
                .setOnClickListener(this@SubscribeActivity)
        findCachedView<LinearLayout>(R.id.UI_BuyEquip)
                .setOnClickListener(this@SubscribeActivity)
        findCachedView<LinearLayout>(R.id.UI_AddContact)
                .setOnClickListener(this@SubscribeActivity)
        findCachedView<TextView>(R.id.UI_Notice)
                .setOnClickListener(this@SubscribeActivity)
    }

    override suspend fun retryLoad() {
        loadData()
    }

    override fun getActionBarTitle(): String? {
        return "现场确认"
    }

    /**
     * Returns T rather than T?, so callers passing a nullable type such as TextView? can use ?.
     * when an id is missing from the layout.
     */
    fun <T: View?> findCachedView(@IdRes resId: Int): T {
        var cachedView = viewCache[resId]

        if (cachedView == null) {
            cachedView = findViewById<T>(resId)

            if (cachedView != null) {
                viewCache[resId] = cachedView
            }
        }

        return cachedView as T
    }

    @Suppress("NAME_SHADOWING")
    fun submit() {
        // The checks run in order, and only the first missing choice is reported before returning.
        if (selectedIndex < 0) {
            ToastUtil.showToast(this, "请选择场次")
            return
        }
        if (equipments.isNullOrEmpty()) {
            ToastUtil.showToast(this, "请申请装备")
            return
        }
        if (contact.isNullOrEmpty()) {
            ToastUtil.showToast(this, "请添加紧急联系人")
            return
        }

        // Runs the request in a coroutine; a failed response shows nothing and leaves the screen
        // as it is.
        launch {
            val response = API.submitSubscribe(timeItems!![selectedIndex].id, equipments!!, contact!!, true)
            if (response.isOk) {
                ToastUtil.showToast(this@SubscribeActivity, "预约成功")
                with(this@SubscribeActivity) {
                    startActivity(Intent(this, CertProcessActivity::class.java).apply {
                        // CLEAR_TASK together with NEW_TASK removes the existing task's
                        // activities, so Back from CertProcessActivity doesn't return to this
                        // booking screen.
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    })
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The choosers return their choice with RESULT_OK; Back (RESULT_CANCELED) keeps the
        // previous choice.
        if (resultCode != Activity.RESULT_OK) return

        if (requestCode == requestSelectTime) {
            // -1 when there is no data or no "select" extra, and the check below then ignores the
            // result.
            val result = data?.getIntExtra("select", -1) ?: -1
            if (result >= 0) {
                // Equipment is offered per session, so another session drops what was applied for
                // the last one and puts the hint back to the prompt.
                if (result != selectedIndex) {
                    equipments = null
                    findCachedView<TextView?>(R.id.UI_BuyHint)?.apply { text = "请申请装备" }
                            ?.setTextColor(getContextColor(R.color.colorContentLight))
                }
                // Set only after the comparison above, which needs the old index.
                selectedIndex = result

                findCachedView<TextView?>(R.id.UI_SelectHint)
                        ?.apply {
                            // Shows the chosen session's label in the hint.
                            text = timeItems?.get(selectedIndex)?.label ?: ""
                        }
                findCachedView<TextView?>(R.id.UI_SelectHint)
                        ?.setTextColor(getContextColor(R.color.colorContentDark))
            }
        }
        else if (requestCode == requestBuyEquip) {
            // Replaces any earlier equipment list with whatever comes back; when the chooser sends
            // no "equip" extra, this becomes null and the hint goes back to the prompt.
            this.equipments = data?.getParcelableArrayListExtra<SubscribeBean.Item.Equipment>("equip")
            if (this.equipments != null) {
                findCachedView<TextView?>(R.id.UI_BuyHint)
                        ?.apply {
                            text = "已申请装备"
                        }
                findCachedView<TextView?>(R.id.UI_BuyHint)
                        ?.setTextColor(getContextColor(R.color.colorContentDark))
            }
            else {
                findCachedView<TextView?>(R.id.UI_BuyHint)
                        ?.apply {
                            text = "请申请装备"
                        }
                findCachedView<TextView?>(R.id.UI_BuyHint)
                        ?.setTextColor(getContextColor(R.color.colorContentLight))
            }
        }
        else if (requestCode == requestContact) {
            // A missing extra, or one that isn't a Map, gives null, and the previous contact is
            // then kept.
            val contact = data?.getSerializableExtra("contact") as? Map<String, String>

            if (contact != null) {
                this.contact = contact

                findCachedView<TextView?>(R.id.UI_ContactHint)
                        ?.apply {
                            text = "已添加紧急联系人"
                        }
                findCachedView<TextView?>(R.id.UI_ContactHint)
                        ?.setTextColor(getContextColor(R.color.colorContentDark))
            }
        }
    }

    override fun onClick(v: View?) {
        super.onClick(v)

        when (v) {
            findCachedView<Button?>(R.id.UI_Submit) -> {
                submit()
            }

            findCachedView<LinearLayout?>(R.id.UI_SelectTrain) -> {
                with(this) {
                    // Passes the current choice and the full list, so SelectTimeActivity opens
                    // with that row already checked.
                    startActivityForResult(Intent(this, SelectTimeActivity::class.java).apply {
                        putExtra("select", selectedIndex)
                        putParcelableArrayListExtra("list", timeItems)
                    }, requestSelectTime, null)
                }
            }

            findCachedView<LinearLayout?>(R.id.UI_BuyEquip) -> {
                // Equipment is taken from the chosen session, so without a session this shows a
                // toast and returns from onClick.
                if (selectedIndex < 0) {
                    ToastUtil.showToast(this, "请先选择场次")
                    return
                }

                with(this) {
                    startActivityForResult(Intent(this, BuyEquipActivity::class.java).apply {
                        // Sends only the chosen session's equipment list to the chooser.
                        putParcelableArrayListExtra("equip", timeItems!![selectedIndex].equipment)
                    }, requestBuyEquip, null)
                }
            }

            findCachedView<LinearLayout?>(R.id.UI_AddContact) -> {
                with(this@SubscribeActivity) {
                    startActivityForResult(Intent(this, AddContactActivity::class.java).apply {
                        val bundle = Bundle()

                        // Passes the current contact so the contact screen can start from it; the
                        // safe cast yields null when there is no contact yet.
                        bundle.putSerializable("contact", contact as? Serializable)
                        putExtras(bundle)
                    }, requestContact, null)
                }
            }

            findCachedView<TextView?>(R.id.UI_Notice) -> {
                with(this) {
                    // Opens the notice page by handing NoticeActivity a title and the notice URL;
                    // nothing comes back from it.
                    startActivity(Intent(this, NoticeActivity::class.java).apply {
                        putExtra("title", "帮手须知")
                        putExtra("url", URL.noticeUrl)
                    })
                }
            }
        }
    }

}
