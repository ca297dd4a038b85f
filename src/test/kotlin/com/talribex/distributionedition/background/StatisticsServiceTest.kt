/*
 * Starts StatisticsService for a logged-in rider after clearing the cache and the event bus, then
 * waits up to 20 s for a POST_ON_LINES event. Its Statistics must carry a count of 10 or 11, the
 * rider's lm_id, and a duration of count × 1000 ms; a count of 10, for example, gives 10000.
 */
package com.talribex.distributionedition.background

import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.entity.Statistics
import com.talribex.distributionedition.loginAs
import com.talribex.distributionedition.service.StatisticsService
import com.talribex.distributionedition.waitUntil
import data.CacheCleaner
import event.EventType
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatisticsServiceTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { Backend.server }
    }

    @Test
    fun postsTheDaysOnlineTimeEveryTenthTick() {
        val rider = loginAs("13800000001")
        CacheCleaner.clear()
        // A fresh bus keeps screens left open by other test classes from taking the event.
        com.talribex.distributionedition.freshEventBus()
        val events = Events().also { EventBus.getDefault().register(it) }
        val service = Robolectric.buildService(StatisticsService::class.java).create()
        // The finally block destroys the service and unregisters even when the wait times out.
        try {
            waitUntil(20_000) { events.of(EventType.POST_ON_LINES).isNotEmpty() }
        } finally {
            service.destroy()
            EventBus.getDefault().unregister(events)
        }
        val stats = events.of(EventType.POST_ON_LINES)[0].data as Statistics
        assertTrue(stats.count in 10..11)
        assertEquals(rider.lm_id, stats.uu_id)
        assertEquals(stats.count * 1000L, stats.duration)
    }
}
