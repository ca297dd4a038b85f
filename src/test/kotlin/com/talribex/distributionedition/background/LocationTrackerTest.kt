/*
 * Exercises LocationTracker on the platform network provider under Robolectric. platformTracker
 * grants both location permissions, stores a config with lbs 0, ttl 7 and ttlb 20, then builds the
 * tracker. networkFix feeds a network-provider Location through the shadow LocationManager. Each
 * test starts the tracker and lets the main looper run past one second before sending a fix. It
 * then reads the static LocationTracker.getLastLocation, which is shared across tests, so checks
 * match on a coordinate band rather than on null. Every test ends with destroy.
 */
package com.talribex.distributionedition.background

import android.Manifest
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import app.config.ResourcesConfigStore
import app.location.LocationTracker
import com.amap.api.location.AMapLocation
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.entity.ResourcesConfigBean
import com.talribex.distributionedition.service.PushHandlerService
import com.talribex.distributionedition.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LocationTrackerTest {
    companion object {
        /**
         * Reads Backend.server once before any test in the class, so whatever its first access
         * sets up is in place first.
         */
        @BeforeClass @JvmStatic fun backend() { Backend.server }
    }
    private val app = RuntimeEnvironment.getApplication()

    /** A tracker on the platform network provider (lbs 0), with location granted. */
    private fun platformTracker(): LocationTracker {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The asserts below show these values read as seconds: ttl 7 becomes a 7000 ms foreground
        // interval and ttlb 20 a 20000 ms background one.
        ResourcesConfigStore.save(ResourcesConfigBean(lbs = 0, ttl = 7, ttlb = 20))
        return LocationTracker(app)
    }

    private fun networkFix(lat: Double, lng: Double) =
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            // The fix is stamped with the current time.
            latitude = lat; longitude = lng; time = System.currentTimeMillis()
        })

    @Test
    fun platformFixesAreConvertedToGcj02AndBackgroundModeShowsItsNotification() {
        val tracker = platformTracker()
        var reported: AMapLocation? = null
        tracker.setLocationListener({ reported = it })
        assertEquals(7000L, tracker.foregroundInterval)
        assertEquals(20000L, tracker.backgroundInterval)
        tracker.startLocation()
        // The looper moves 1100 ms ahead before the fix is sent, past the first-second window the
        // second test covers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        networkFix(39.9087, 116.3975)
        // The band of 0.01 around 39.91 admits both the raw 39.9087 and the converted 39.9101. The
        // exact converted value is checked next with a 0.0005 tolerance.
        waitUntil { LocationTracker.getLastLocation()?.let { Math.abs(it.latitude - 39.91) < 0.01 } == true }
        // WGS-84 (39.9087, 116.3975) is about (39.9101, 116.4037) in GCJ-02, the datum AMap maps use.
        LocationTracker.getLastLocation()!!.let {
            assertEquals(39.9101, it.latitude, 0.0005); assertEquals(116.4037, it.longitude, 0.0005)
        }
        // The listener set earlier receives the same converted latitude.
        assertEquals(39.9101, reported!!.latitude, 0.0005)

        tracker.startBackgroundLocation()
        // The background notification is posted under id 1.
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertEquals("正在后台定位中...", shown.extras.getString("android.title"))
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals(PushHandlerService::class.java.name, tap.component!!.className)
        // A tap starts PushHandlerService on channel fg, which PushRoutesTest shows opens
        // WelcomeActivity.
        assertEquals("fg", tap.getStringExtra("PushChannel"))
        tracker.destroy()
    }

    @Test
    fun stoppingInTheFirstSecondLeavesNoNetworkUpdates() {
        val tracker = platformTracker()
        tracker.startLocation()
        // stop comes straight after startLocation, before the looper advances.
        tracker.stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        networkFix(22.5431, 114.0579)
        shadowOf(Looper.getMainLooper()).idle()
        // This passes when there is no last location or it is not near 22.54. A last location near
        // 39.91 left by the other test also passes.
        assertTrue(LocationTracker.getLastLocation()?.let { Math.abs(it.latitude - 22.54) < 0.01 } != true)
        tracker.destroy()
    }
}
