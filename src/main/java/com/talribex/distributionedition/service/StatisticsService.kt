/*
 * Reports online statistics on a one-second `Timer` after the service is created. Each tick builds
 * a `Statistics` from `CacheCleaner` with the current time and the user's uuid. Every tenth tick,
 * it posts the result as `POST_ON_LINES` on `EventBus`. `postStatisticsOnce` posts right away and
 * pauses the ticks until `resumeReporting`. Bound clients in the same process reach these methods
 * through `LocalBinder`.
 */
package com.talribex.distributionedition.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import app.util.formatEpoch
import com.talribex.distributionedition.entity.Statistics
import com.talribex.distributionedition.entity.User
import event.BusEvent
import event.EventType
import data.CacheCleaner
import user.UserHolder
import org.greenrobot.eventbus.EventBus
import java.util.Timer
import java.util.TimerTask

class StatisticsService : Service() {

    /**
     * Read once in `onCreate` and used for every report after that.
     */
    private var user: User? = null
    private var timer: Timer? = null
    private var reportCounter = 0
    /**
     * While false, ticks return early and `reportCounter` keeps its value until reporting resumes.
     */
    private var reportEnabled = true

    override fun onBind(intent: Intent?): IBinder {
        return LocalBinder()
    }

    override fun onCreate() {
        super.onCreate()
        user = UserHolder.getUser()
        startTimer()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops further ticks. A tick that is already running is not interrupted.
        timer?.cancel()
    }

    fun postStatisticsOnce() {
        // Pauses periodic reports until `resumeReporting` is called, so this immediate post is not
        // closely followed by a timed one.
        reportEnabled = false
        val now = System.currentTimeMillis()
        val date = now.formatEpoch()!!
        val statistics: Statistics = CacheCleaner.createStatistics(now, date, user!!.uuid!!)
        EventBus.getDefault().post(BusEvent(EventType.POST_ON_LINES, statistics))
    }

    fun resumeReporting() {
        reportEnabled = true
    }

    private fun startTimer() {
        timer = Timer()
        // `TimerTask` runs on the `Timer`'s own thread, so the periodic posts leave from a
        // background thread.
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                reportPeriodically()
            }
        }, initialDelay, period)
    }

    private fun reportPeriodically() {
        if (!reportEnabled) {
            return
        }
        val now = System.currentTimeMillis()
        val date = now.formatEpoch()!!
        // A `Statistics` is built on every tick, even on ticks where nothing is posted.
        val statistics: Statistics = CacheCleaner.createStatistics(now, date, user!!.uuid!!)
        // The counter starts at 0 and is checked before it is incremented. The first post
        // therefore comes on the 11th tick, about 11 s after creation. After that, a post comes
        // every 10 ticks, since the counter resets to 0 and is then bumped to 1.
        if (reportCounter == 10) {
            EventBus.getDefault().post(BusEvent(EventType.POST_ON_LINES, statistics))
            reportCounter = 0
        }
        reportCounter++
    }

    inner class LocalBinder : Binder() {
        fun getService() = this@StatisticsService
    }

    companion object {

        /**
         * Both values are in milliseconds: the first tick comes 1 s after the timer starts, then
         * one every 1 s.
         */
        val initialDelay = 1000L
        val period = 1000L
    }
}
