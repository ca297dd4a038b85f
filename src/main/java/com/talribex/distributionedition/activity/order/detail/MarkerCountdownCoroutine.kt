/*
 * Shows a running timer in the location marker's info window. It counts from start toward end in
 * milliseconds, refreshes every interval, and then runs onFinish if one is given. Whether it
 * counts up or down depends on comparing start with end.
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
suspend fun OrderMapFragment.markerCountdown(
        start: Long,
        end: Long,
        interval: Long,
        onFinish: (suspend () -> Unit)?
) {
    // 1，最大差值
    val diffTime = abs(start - end)

    if (diffTime != 0L) {

        val startTime = System.currentTimeMillis()
        // The deadline is measured on the wall clock, so the loop lasts |start - end| ms in either
        // direction.
        val endTime = startTime + diffTime

        var currentTime: Long

        do {
            // 2，当期间隔值
            currentTime = System.currentTimeMillis() - startTime

            when {
                // 增加
                start < end -> {
                    // Example: start 0, end 60000 and 1500 ms elapsed give 1.5 s, which rounds to
                    // 2 before formatting. If there is no marker, the update is skipped.
                    val elapsedTime = (start + currentTime) / 1000.0f
                    val snippet = elapsedTime.roundToLong().formatDuration("", ":", ":", isShowZero = false, unit = TimeUnit.Second)
                    OrderMapFragment.getLocationMarker(this@markerCountdown)?.snippet = snippet
                    OrderMapFragment.getLocationMarker(this@markerCountdown)?.showInfoWindow()
                }
                // 减少
                start > end -> {
                    val elapsedTime = (start - currentTime) / 1000.0f
                    val snippet = elapsedTime.roundToLong().formatDuration("", ":", ":", isShowZero = false, unit = TimeUnit.Second)
                    OrderMapFragment.getLocationMarker(this@markerCountdown)?.snippet = snippet
                    OrderMapFragment.getLocationMarker(this@markerCountdown)?.showInfoWindow()
                }
            }

            // 下次间隔时间
            val remaining = endTime - System.currentTimeMillis()
            // Waiting only for the remainder keeps ticks aligned to the deadline: with 9700 ms
            // left and interval 1000, it waits 700. interval must not be zero.
            val adjust = if (remaining % interval != 0L) {
                // 不满间隔
                remaining % interval
            } else {
                interval
            }

            delay(adjust)
        } while (remaining > 0L)
    }

    // This is also reached when start equals end, in which case no time is ever shown.
    onFinish?.let {
        it.invoke()
    }
}
