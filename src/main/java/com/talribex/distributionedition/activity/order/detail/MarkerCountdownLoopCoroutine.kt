/*
 * Does the same as markerCountdown: it writes the formatted time from start toward end into the
 * location marker's snippet each interval, then calls onFinish.
 */
package com.talribex.distributionedition.activity.order.detail

import app.util.TimeUnit
import app.util.formatDuration
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * 标记 Marker 计时显示（协程）
 */
suspend fun OrderMapFragment.markerCountdownLoop(
        start: Long,
        end: Long,
        interval: Long,
        onFinish: (suspend () -> Unit)?
) {
    val diffTime = abs(start - end)
    if (diffTime != 0L) {
        val startTime = System.currentTimeMillis()
        val endTime = startTime + diffTime

        do {
            val currentTime = System.currentTimeMillis() - startTime
            when {
                start < end -> {
                    val elapsedTime = (start + currentTime) / 1000.0f
                    val snippet = elapsedTime.roundToLong().formatDuration("", ":", ":", isShowZero = false, unit = TimeUnit.Second)
                    OrderMapFragment.getLocationMarker(this@markerCountdownLoop)?.snippet = snippet
                    OrderMapFragment.getLocationMarker(this@markerCountdownLoop)?.showInfoWindow()
                }
                start > end -> {
                    // Counting down: with start 10000 and 4200 ms elapsed, it shows 5.8 s, rounded
                    // to 6.
                    val elapsedTime = (start - currentTime) / 1000.0f
                    val snippet = elapsedTime.roundToLong().formatDuration("", ":", ":", isShowZero = false, unit = TimeUnit.Second)
                    OrderMapFragment.getLocationMarker(this@markerCountdownLoop)?.snippet = snippet
                    OrderMapFragment.getLocationMarker(this@markerCountdownLoop)?.showInfoWindow()
                }
            }
            val remaining = endTime - System.currentTimeMillis()
            // Delaying by remaining % interval keeps refreshes on interval steps counted back from
            // endTime. For example, with interval 500 and 1200 ms left, it waits 200. A zero
            // interval throws ArithmeticException.
            val adjust = if (remaining % interval != 0L) {
                remaining % interval
            } else {
                interval
            }
            // After the deadline the remainder is negative, so delay returns at once and the loop
            // exits.
            delay(adjust)
        } while (remaining > 0L)
    }
    // Runs without any display when start equals end.
    onFinish?.let {
        it.invoke()
    }
}
