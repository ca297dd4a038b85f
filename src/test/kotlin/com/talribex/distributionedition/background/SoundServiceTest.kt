/*
 * Checks that SoundService plays the order sound PushNotifier names and stays silent while a call
 * is off-hook. The service is created and started, then its private soundPool field is read by
 * reflection so the Robolectric shadow can report which raw resources were played.
 */
package com.talribex.distributionedition.background

import android.Manifest
import android.media.SoundPool
import android.os.Looper
import android.telephony.TelephonyManager
import app.location.PushNotifier
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.R
import com.talribex.distributionedition.service.SoundService
import com.talribex.distributionedition.waitUntil
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SoundServiceTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { Backend.server }
    }

    @Test
    fun playsTheNamedOrderSoundAndStaysSilentDuringACall() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val service = Robolectric.buildService(SoundService::class.java).create().startCommand(0, 1).get()
        val pool = shadowOf(SoundService::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(service) as SoundPool)
        // A name given with .mp3 resolves to R.raw.sound_order_new.
        PushNotifier.playSound("sound_order_new.mp3")
        waitUntil { pool.wasResourcePlayed(R.raw.sound_order_new) }

        shadowOf(service.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        PushNotifier.playSound("sound_order_cancel")
        // There is nothing to wait on for a sound that must not play. So the test sleeps 300 ms
        // and drains the main looper before checking.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(pool.wasResourcePlayed(R.raw.sound_order_cancel))
    }
}
