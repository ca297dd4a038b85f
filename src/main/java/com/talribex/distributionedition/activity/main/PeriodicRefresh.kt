/*
 * Keeps reloading the activity's orders on the main thread, showing the refresh spinner from the
 * start of each load until its job completes.
 */
package com.talribex.distributionedition.activity.main

import android.view.View
import android.widget.ProgressBar
import com.talribex.distributionedition.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PeriodicRefresh(private val initialDelay: Long, private val interval: Long, private val activity: MainActivity) {
    suspend operator fun invoke(scope: CoroutineScope) {
        delay(initialDelay)
        while (true) {
            // The launched job is not awaited, so loads can overlap while the loop keeps its own
            // timing; with initialDelay 2000 and interval 5000, loads start at 2s, 9s, 16s.
            scope.launch(Dispatchers.Main) {
                activity.findViewById<ProgressBar>(R.id.UI_RefreshLoading).visibility = View.VISIBLE
                loadOrdersOf(activity)
                delay(1000)
            }.invokeOnCompletion {
                activity.findViewById<ProgressBar>(R.id.UI_RefreshLoading).visibility = View.INVISIBLE
            }
            delay(interval)
            // A zero or negative interval gives one load and then stops the loop.
            if (interval <= 0) break
            delay(initialDelay)
        }
    }
}
