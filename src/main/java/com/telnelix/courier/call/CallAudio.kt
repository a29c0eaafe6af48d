/*
 * Sets up and tears down handset audio for a call. start requests transient voice-communication
 * focus, switches to MODE_IN_COMMUNICATION and routes to the default device, and stop undoes these
 * steps in reverse. The held focus request is the shared state: non-null means started, so a
 * repeated start or stop does nothing.
 */
package com.telnelix.courier.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build

/**
 * Puts the handset into a call: takes audio focus and switches to `MODE_IN_COMMUNICATION`.
 * Released again by [stop].
 */
class CallAudio(context: Context) {

    private val manager = context.getSystemService(AudioManager::class.java)!!
    private var focus: AudioFocusRequest? = null

    fun start() {
        // Without this guard, a second start would replace the stored request and lose the one
        // stop needs to abandon.
        if (focus != null) return
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .build()
        manager.requestAudioFocus(request)
        focus = request
        manager.mode = AudioManager.MODE_IN_COMMUNICATION
        setSpeaker(false)
    }

    fun stop() {
        val request = focus ?: return
        setSpeaker(false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) manager.clearCommunicationDevice()
        manager.mode = AudioManager.MODE_NORMAL
        manager.abandonAudioFocusRequest(request)
        focus = null
    }

    /** Routes call audio to the built-in speaker, or back to the default device. */
    fun setSpeaker(on: Boolean) {
        // From API 31 (S), routing goes through the communication device; older versions use the
        // deprecated speakerphone flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!on) {
                manager.clearCommunicationDevice()
                return
            }
            // If no built-in speaker is listed, routing is left unchanged.
            manager.availableCommunicationDevices
                .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                ?.let { manager.setCommunicationDevice(it) }
        } else {
            @Suppress("DEPRECATION")
            manager.isSpeakerphoneOn = on
        }
    }
}
