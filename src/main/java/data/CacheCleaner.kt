package data

import com.talribex.distributionedition.entity.Statistics

/**
 * The online-time record of the current day: every tick of StatisticsService adds one cycle to it.
 */
object CacheCleaner {
    private var last: Statistics? = null

    /** Counts one more cycle for [uuid] on [date]; each call returns a new record of the day so far. */
    @Synchronized
    fun createStatistics(now: Long, date: String, uuid: String): Statistics {
        val day = last?.takeIf { it.data == date && it.uu_id == uuid }
        return Statistics().apply {
            uu_id = uuid; data = date; changeTime = now
            startTime = day?.startTime ?: now
            count = (day?.count ?: 0) + 1
            duration = (day?.duration ?: 0) + cycle
        }.also { last = it }
    }

    fun clear() {
        last = null
    }
}
