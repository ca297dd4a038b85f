/*
 * Offline home screen whose work button asks the hosting MainActivity to switch work state, and
 * does nothing under any other host.
 */
package com.talribex.distributionedition.activity.main

import android.widget.TextView
import com.quadera.lib.activity.StaticFragment
import com.talribex.distributionedition.R

class HomeOfflineFragment : StaticFragment() {

    override fun getLayoutId() = R.layout.fragment_home_offline

    override fun initView() {
        requireView().findViewById<TextView>(R.id.UI_Work).setOnClickListener {
            (activity as? MainActivity)?.switchWorkState()
        }
    }
}
