/*
 * Plays order alert sounds when asked through `SavedStateStore`. `onCreate` loads four sounds into
 * a `SoundPool`. Each start registers this service as the `BundleCallback` for its class, and
 * `onDestroy` unregisters it before releasing the pool. `restore` reads a sound name from the
 * bundle and plays the matching loaded sound. Unknown or empty names play the default notification
 * ringtone, and nothing plays while a phone call is active.
 */
package com.talribex.distributionedition.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager
import android.media.SoundPool
import android.os.Bundle
import android.os.IBinder
import android.telephony.TelephonyManager
import com.talribex.distributionedition.R
import app.util.BundleCallback
import app.util.LogUtil
import app.util.SavedStateStore

class SoundService : Service(), BundleCallback {
    /**
     * Passed through `getAudioAttributes` as the legacy stream type, so these sounds play on the
     * media stream.
     */
    private val streamType = AudioManager.STREAM_MUSIC
    private var telephonyManager: TelephonyManager? = null
    private lateinit var soundPool: SoundPool
    /**
     * These stay 0 until `onCreate` stores the IDs that `SoundPool.load` returns.
     */
    private var cancelSoundId: Int = 0
    private var newOrderSoundId: Int = 0
    private var specifyOrderSoundId: Int = 0
    private var timeoutSoundId: Int = 0

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        LogUtil.logInfo("SoundService onCreate")
        // Up to 100 sounds can play at the same time.
        soundPool = SoundPool.Builder()
            .setAudioAttributes(getAudioAttributes())
            .setMaxStreams(100).build()

        // `load` works asynchronously at priority 1. A play request that arrives before loading
        // finishes may produce no sound.
        cancelSoundId = soundPool.load(this, R.raw.sound_order_cancel, 1)
        newOrderSoundId = soundPool.load(this, R.raw.sound_order_new, 1)
        specifyOrderSoundId = soundPool.load(this, R.raw.sound_order_specify_new, 1)
        timeoutSoundId = soundPool.load(this, R.raw.sound_order_timeout, 1)

        telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    }

    override fun onDestroy() {
        LogUtil.logInfo("SoundService onDestroy")
        // Unregistering first stops the store from sending bundles here before the pool is
        // released.
        SavedStateStore.unregister(SoundService::class.java)
        soundPool.release()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        LogUtil.logInfo("SoundService onStart")
        // Registration is repeated on every start command, under the same class key.
        SavedStateStore.register(SoundService::class.java, this)
        return super.onStartCommand(intent, flags, startId)
    }

    override fun restore(bundle: Bundle) {
        try {
            val manager = telephonyManager
            // Any non-idle state, ringing or off-hook, skips the sound. An exception while reading
            // the call state is ignored and playback goes on.
            if (manager != null && manager.callState != TelephonyManager.CALL_STATE_IDLE) {
                return
            }
        } catch (e: Exception) {
        }

        val name = bundle.getString("sound")
        var soundId: Int? = null
        // For example, "sound_order_new" selects `newOrderSoundId`. Any other name, or no name,
        // leaves `soundId` null and the ringtone plays.
        if (!name.isNullOrEmpty()) {
            when (name) {
                "sound_order_cancel" -> {
                    soundId = cancelSoundId
                }
                "sound_order_new" -> {
                    soundId = newOrderSoundId
                }
                "sound_order_specify_new" -> {
                    soundId = specifyOrderSoundId
                }
                "sound_order_timeout" -> {
                    soundId = timeoutSoundId
                }
            }
        }
        if (soundId != null) {
            // Plays at full left and right volume, priority 1, with no loop and normal speed.
            soundPool.play(soundId, 1f, 1f, 1, 0, 1f)
        } else {
            RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .play()
        }

    }

    private fun getAudioAttributes(): AudioAttributes {
        return AudioAttributes.Builder()
            .setLegacyStreamType(streamType)
            .build()
    }
}
