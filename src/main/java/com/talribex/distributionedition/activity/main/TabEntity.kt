package com.talribex.distributionedition.activity.main

import com.flyco.tablayout.listener.CustomTabEntity

/**
 * Provides a tab layout entry with a title only; both icon getters return 0 instead of an icon
 * resource id.
 */
internal class TabEntity(private val title: String) : CustomTabEntity {
    override fun getTabTitle(): String {
        return title
    }

    override fun getTabSelectedIcon(): Int {
        return 0
    }

    override fun getTabUnselectedIcon(): Int {
        return 0
    }
}
