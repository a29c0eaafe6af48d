/*
 * Plays call tones through the platform ringtone, vibrator and tone generator, keeping each in a
 * field so stop can end it. Both ring and ringback call stop first, so starting one tone ends the
 * other. Each start sits in runCatching, so a failing device service leaves the call silent
 * instead of throwing.
 */
package com.telnelix.courier.call

import android.content.Context
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Call tones: the incoming ring (ringtone and vibration, as the ringer mode allows) and the
 * ringback an outgoing caller hears. [stop] ends whichever plays and is safe to repeat.
 */
class Ringer(private val context: Context) {
    private var ringtone: Ringtone? = null
    private var tone: ToneGenerator? = null
    private var vibrating = false

    fun ring() {
        stop()
        // Without an audio service nothing plays. Normal mode rings and vibrates, vibrate mode
        // only vibrates, and silent mode does neither.
        val mode = context.getSystemService(AudioManager::class.java)?.ringerMode ?: return
        if (mode == AudioManager.RINGER_MODE_NORMAL) runCatching {
            // Looping can only be set from API 28; below that the ringtone is not set to loop.
            ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                ?.apply { if (Build.VERSION.SDK_INT >= 28) isLooping = true; play() }
        }
        if (mode != AudioManager.RINGER_MODE_SILENT) runCatching {
            // Repeat index 0 replays the pattern from its start until cancel is called.
            vibrator()?.vibrate(VibrationEffect.createWaveform(PATTERN, 0))
            vibrating = true
        }
    }

    fun ringback() {
        stop()
        runCatching {
            tone = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80).apply { startTone(ToneGenerator.TONE_SUP_RINGTONE) }
        }
    }

    fun stop() {
        ringtone?.stop()
        ringtone = null
        tone?.release()
        tone = null
        if (vibrating) runCatching { vibrator()?.cancel() }
        vibrating = false
    }

    private fun vibrator(): Vibrator? =
        if (Build.VERSION.SDK_INT >= 31) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            context.getSystemService(Vibrator::class.java)
        }

    private companion object {
        /** Ring for a second, rest for one, repeated. */
        val PATTERN = longArrayOf(0, 1000, 1000)
    }
}
