/*
 * Loads the user's skill data with one API.skillInit call, keeps it in data and switches to the
 * content view, or shows the error view when the response is not ok. onContentReady fills in the
 * accepted-order count and a list whose rows come from data.skill, styled by each skill's status.
 * The action bar view and the window status bar are both set to the site background color.
 */
package com.talribex.distributionedition.activity.user

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quadera.lib.activity.DynamicActivity
import com.talribex.distributionedition.R
import com.talribex.distributionedition.adapter.DividerItemDecoration
import com.talribex.distributionedition.adapter.ViewHolder
import com.talribex.distributionedition.bean.SkillBean
import com.talribex.distributionedition.request.API
import kotlinx.android.synthetic.main.user_activity_skill.*
import kotlinx.android.synthetic.main.user_item_skill.view.*
import app.util.getContextColor
import app.util.getViewColor

class UserSkillActivity : DynamicActivity() {
    override fun getMainLayoutId(): Int {
        return R.layout.user_activity_skill
    }

    /**
     * Assigned only by a successful loadData. onContentReady and the adapter read it without
     * checks.
     */
    lateinit var data: SkillBean

    override suspend fun loadData() {
        val bean = API.skillInit(false)
        if (bean.isOk()) {
            // The field is assigned before showContentPage is called.
            data = bean.data!!
            showContentPage()
        } else {
            showErrorPage()
        }
    }

    override fun onContentReady() {
        UI_OrderAcceptCount.text = "${data.dan}单"

        UI_RecyclerView.layoutManager = LinearLayoutManager(this)
        UI_RecyclerView.addItemDecoration(DividerItemDecoration())
        UI_RecyclerView.adapter = object : RecyclerView.Adapter<ViewHolder>() {
            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                val skill = data.skill[position]
                with(holder.rootView) {
                    UI_SkillName.text = skill.name
                    // Status 1 marks the skill as open, shown in the primary color. Every other
                    // value, including 0, is shown greyed out as not open.
                    if (skill.status == 1) {
                        UI_SkillStatus.text = "已开通"
                        UI_SkillName.setTextColor(getViewColor(R.color.settings_text_1))
                        UI_SkillStatus.setTextColor(getViewColor(R.color.colorPrimary))
                    } else {
                        UI_SkillStatus.text = "未开通"
                        UI_SkillName.setTextColor(getViewColor(R.color.settings_text_2))
                        UI_SkillStatus.setTextColor(getViewColor(R.color.settings_text_2))
                    }
                }
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
                return ViewHolder(layoutInflater.inflate(R.layout.user_item_skill, parent, false))
            }

            override fun getItemCount(): Int {
                return data.skill.size
            }

        }
    }

    /**
     * A retry reruns the whole load, so each retry makes a fresh skillInit request.
     */
    override suspend fun retryLoad() = loadData()

    override fun getActionBarTitle(): String {
        return "我的技能"
    }

    override fun inflateActionBar(): View {
        return View.inflate(this, R.layout.dynamic_action_bar, null).apply {
            setBackgroundResource(R.color.site_background)
            // The status bar gets the same site_background color as the bar view just inflated.
            window.statusBarColor = this@UserSkillActivity.getContextColor(R.color.site_background)
        }
    }
}
