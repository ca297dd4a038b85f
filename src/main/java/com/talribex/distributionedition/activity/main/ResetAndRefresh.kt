package com.talribex.distributionedition.activity.main

import location.startTracking

class ResetAndRefresh(private val activity: MainActivity) {
    /**
     * Location tracking is started before the order refresh begins.
     */
    operator fun invoke() {
        getLocationClientOf(activity).startTracking()
        startRefreshOf(activity)
    }
}
