package com.telnelix.courier.live

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import kotlin.math.PI
import kotlin.math.sign
import kotlin.math.sin

/**
 * The agent-to-agent buzz. The ringer mode decides what happens:
 *
 *  - SILENT: nothing.
 *  - VIBRATE: the rattle only.
 *  - NORMAL: the rattle plus a short sawing *sound*.
 *
 * The sound is synthesized, not a bundled file: a ~22 Hz amplitude
 * flutter over a 330 Hz square carrier.
 */
object Buzzer {

    /** Plays the buzz: three quick pulses, then a held one, plus the
     *  sawing tone when the ringer is on. */
    fun play(context: Context) {
        // Without an AudioManager the ringer mode is unknown, so neither vibration nor sound is
        // attempted.
        val manager = context.getSystemService(AudioManager::class.java) ?: return
        val ringerMode = manager.ringerMode
        // Vibrate in every mode except Silent.
        if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
            // Vibration runs in its own runCatching so that a failure there still lets the sound
            // play.
            runCatching { vibrate(context) }
        }
        if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            runCatching { sound() }
        }
    }

    /** Vibrates the rattle, with amplitudes where the vibrator supports
     *  them, on the notification usage. */
    private fun vibrate(context: Context) {
        val vibrator = vibrator(context) ?: return
        val effect = if (vibrator.hasAmplitudeControl()) {
            // RATTLE and STRENGTH must be the same length (8). The -1 plays the pattern once, with
            // no repeat.
            VibrationEffect.createWaveform(RATTLE, STRENGTH, -1)
        } else {
            VibrationEffect.createWaveform(RATTLE, -1)
        }
        if (Build.VERSION.SDK_INT >= 33) {
            // VibrationAttributes exists only from API 33. Older releases take AudioAttributes
            // with the same notification usage.
            vibrator.vibrate(effect, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_NOTIFICATION))
        } else {
            vibrator.vibrate(
                effect,
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(),
            )
        }
    }

    /** The sawing tone of the agent-to-agent buzz, on the notification-event
     *  usage. The caller decides whether it should sound at all (normal mode
     *  only). */
    private fun sound() {
        // At 22050 Hz for 700 ms this is 22050 * 700 / 1000 = 15435 mono samples.
        val count = RATE * SOUND_MS / 1000
        // The fade starts at sample 13891 (count * 9 / 10) and falls linearly over the last 1544
        // samples.
        val sawed = ShortArray(count) { i ->
            val seconds = i.toDouble() / RATE
            // Fast "sawing" tremolo, which is what makes it read as a
            // buzz rather than a steady beep.
            val saw = WOBBLE_HZ * 2.0 * PI * seconds
            // The flutter keeps the amplitude between 0.2 and 1.0, so the tone never fully drops
            // out.
            val buzz = 0.6 + 0.4 * sin(saw)
            // The sign of the sine gives a square wave of -1, 0 or 1. 330 Hz sits far below the
            // 11025 Hz Nyquist limit.
            val carrier = sign(sin(2.0 * PI * PITCH_HZ * seconds))
            // A fade-out over the last tenth so it ends without a click.
            val fade = if (i < count * 9 / 10) 1.0 else (count - i).toDouble() / (count - count * 9 / 10)
            (carrier * buzz * fade * Short.MAX_VALUE * VOLUME).toInt().toShort()
        }
        // The static buffer is sized exactly to the samples, at 2 bytes each for 16-bit mono.
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(),
            )
            .setAudioFormat(
                AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build(),
            )
            .setBufferSizeInBytes(sawed.size * 2)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()
        // In static mode the data must be written before play().
        track.write(sawed, 0, sawed.size)
        // Play the whole buffer, then release the track on the
        // end-of-buffer marker.
        track.notificationMarkerPosition = count
        track.setPlaybackPositionUpdateListener(object : AudioTrack.OnPlaybackPositionUpdateListener {
            override fun onPeriodicNotification(t: AudioTrack) {}
            // The track is released once playback passes the last sample, the marker set at count.
            override fun onMarkerReached(t: AudioTrack) { t.release() }
        })
        track.play()
    }

    /** The device vibrator. From Android 12 on it is fetched through
     *  VibratorManager; below that, the now-deprecated global service. */
    private fun vibrator(context: Context): Vibrator? =
        if (Build.VERSION.SDK_INT >= 31) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            context.getSystemService(Vibrator::class.java)
        }

    private const val PITCH_HZ = 330.0             // E4
    private const val WOBBLE_HZ = 22.0             // the sawing rate
    private const val SOUND_MS = 700
    private const val VOLUME = 0.9F
    private const val RATE = 22050

    // off-on-off-on-off-on-off-then-long-on: three quick pulses, then a
    // held one.
    private val RATTLE = longArrayOf(0, 120, 50, 120, 50, 120, 50, 220)
    /**
     * Zero amplitude on the off slots. Full 255 on every pulse.
     */
    private val STRENGTH = intArrayOf(0, 255, 0, 255, 0, 255, 0, 255)
}
