/*
 * Stores the current time in milliseconds under SELECT_POSITIONING in the app's private
 * preferences, then shows the coarse location dialog.
 */
package com.talribex.distributionedition.activity.main

import android.content.Context
import app.util.showCoarseLocationDialog

class SaveSelectPosition(private val activity: MainActivity) {
    operator fun invoke() {
        val preferences = activity.applicationContext.getSharedPreferences(activity.packageName,
                Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putLong("SELECT_POSITIONING", System.currentTimeMillis())
        // apply writes in the background, so the dialog is not held up by the disk write.
        editor.apply()
        activity.showCoarseLocationDialog()
    }
}
