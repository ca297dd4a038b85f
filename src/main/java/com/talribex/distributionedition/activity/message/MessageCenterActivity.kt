/*
 * Builds a two-tab screen whose tab bar swaps the fragment shown in the content area. initContent
 * turns the titles into tab entries, registers a listener that calls showFragment on each new
 * selection, and then shows tab 0 so content appears before any tap. Every call to showFragment
 * creates a fresh fragment and replaces whatever filled the content container.
 */
package com.talribex.distributionedition.activity.message

import androidx.fragment.app.Fragment
import com.flyco.tablayout.CommonTabLayout
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener
import com.quadera.lib.activity.StaticActivity
import com.talribex.distributionedition.R

class MessageCenterActivity : StaticActivity() {
    override fun getActionBarTitle(): String {
        return "消息中心"
    }

    override fun getMainLayoutId(): Int {
        return R.layout.activity_message_center
    }

    /**
     * Each index here becomes the position passed to showFragment, so the notices title must stay
     * first.
     */
    val titles = arrayOf("公告","我的消息")

    override fun initContent() {
        val tabs = ArrayList<CustomTabEntity>()
        for (title in titles) {
            tabs.add(TabEntity(title))
        }

        findViewById<CommonTabLayout>(R.id.UI_Tab).setTabData(tabs)
        findViewById<CommonTabLayout>(R.id.UI_Tab).setOnTabSelectListener(object : OnTabSelectListener{
            override fun onTabSelect(position: Int) {
                showFragment(position)
            }

            // Reselecting is ignored, so tapping the current tab keeps its existing fragment.
            override fun onTabReselect(position: Int) {

            }

        })

        showFragment(0)
    }

    // Tab 0 shows the notices, any other tab the user's messages.
    private fun showFragment(tab:Int) {
        val transaction = supportFragmentManager.beginTransaction()
        val fragment: Fragment
        if (tab == 0) {
            fragment = NoticeFragment()
        } else {
            fragment = MessageFragment()
        }
        transaction.replace(R.id.UI_Content, fragment)
        // Allowing state loss keeps the commit from failing after the activity has saved its
        // state, though such a change may not survive a restore.
        transaction.commitAllowingStateLoss()
    }

    /**
     * Supplies only a title; both icon ids are returned as 0.
     */
    private class TabEntity(private val title:String): CustomTabEntity {
        override fun getTabSelectedIcon(): Int {
            return 0
        }

        override fun getTabTitle(): String {
            return title
        }

        override fun getTabUnselectedIcon(): Int {
            return 0
        }

    }

}
