package com.talribex.distributionedition.activity.main

/**
 * Starts the activity's location client first, then starts its refresh.
 */
class ResetAndRefresh(private val activity: MainActivity) {
    operator fun invoke() {
        getLocationClientOf(activity).startLocation()
        startRefreshOf(activity)
    }
}
