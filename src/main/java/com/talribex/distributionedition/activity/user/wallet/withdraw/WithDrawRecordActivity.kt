/*
 * Shows withdrawal records in two tabs, under review and history, each backed by a
 * WithDrawRecordFragment placed in the frame. initContent adds the tabs and attaches a selection
 * listener after them. It then shows the first tab directly.
 */
package com.talribex.distributionedition.activity.user.wallet.withdraw

import android.graphics.Color
import android.view.View
import com.google.android.material.tabs.TabLayout
import com.quadera.lib.activity.StaticActivity
import com.talribex.distributionedition.R
import kotlinx.android.synthetic.main.user_withdraw_record.*

class WithDrawRecordActivity : StaticActivity() {
    override fun getMainLayoutId(): Int = R.layout.user_withdraw_record

    override fun getActionBarTitle(): String {
        return "提现记录"
    }

    override fun inflateActionBar(): View {
        val inflaterActionBar = super.inflateActionBar()
        inflaterActionBar.setBackgroundColor(Color.WHITE)
        return inflaterActionBar
    }


    override fun initContent() {
        var tabLayout = UI_Tab
        var tab = tabLayout.newTab().setText("审核中")
        tabLayout.addTab(tab)
        tab = tabLayout.newTab().setText("历史记录")
        tabLayout.addTab(tab)

        //监听tab的切换
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Fragment indexes are 1-based: tab position 0 gives 1 and position 1 gives 2.
                showTab(UI_Tab.selectedTabPosition + 1)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }
        })

        // Matches the first tab, which starts out selected, so the frame has content before any
        // tap.
        showTab(1)
    }

    fun showTab(index: Int){
        // Each call builds a new fragment that replaces the current one. commitAllowingStateLoss
        // lets the commit go through even after state is saved, and such a change may then not be
        // restored.
        supportFragmentManager.beginTransaction().replace(R.id.UI_FrameLayout, WithDrawRecordFragment(index)).commitAllowingStateLoss()
    }
}
