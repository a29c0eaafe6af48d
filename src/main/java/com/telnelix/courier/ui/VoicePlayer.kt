package com.telnelix.courier.ui

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Plays one voice note at a time, streaming it from its URL.
 */
class VoicePlayer(private val context: Context) {
    private val _state = MutableStateFlow(Playback())
    val state: StateFlow<Playback> = _state.asStateFlow()
    private var player: MediaPlayer? = null
    /** False while the player is still preparing: it can't be started or paused until then. */
    private var prepared = false

    fun toggle(mediaId: String, url: String, headers: Map<String, String>) {
        val current = _state.value
        // After completion or an error the state's mediaId is null, so toggling the same note
        // again reloads and plays it from the start.
        val sameLoaded = current.mediaId == mediaId && player != null
        val p = player
        if (sameLoaded && p != null) {
            // A tap while the note still loads does nothing; it starts once prepared.
            if (!prepared) return
            if (p.isPlaying) p.pause() else p.start()
            _state.value = current.copy(playing = p.isPlaying)
            return
        }
        // Resets the state to empty before the new note's state is set.
        release()
        val m = MediaPlayer()
        player = m
        // Stays not playing until prepareAsync finishes and the prepared listener starts playback.
        _state.value = Playback(mediaId = mediaId, playing = false)
        runCatching {
            m.setDataSource(context, Uri.parse(url), headers)
            m.setOnPreparedListener {
                prepared = true
                it.start()
                _state.value = Playback(mediaId, true, 0, it.duration)
            }
            m.setOnCompletionListener { _state.value = Playback() }
            m.setOnErrorListener { _, _, _ ->
                _state.value = Playback()
                // Returning true marks the error as handled, so the completion listener isn't also
                // called.
                true
            }
            m.prepareAsync()
        }.onFailure { release() }
    }

    /** Refreshes the playback position while a note is playing. */
    fun tick() {
        val p = player ?: return
        val s = _state.value
        // Falls back to 0 if the player can't report a position in its current state.
        if (s.playing) _state.value = s.copy(positionMs = runCatching { p.currentPosition }.getOrDefault(0))
    }

    fun release() {
        player?.release()
        player = null
        prepared = false
        _state.value = Playback()
    }
}
