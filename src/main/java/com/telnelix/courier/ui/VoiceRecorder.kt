package com.telnelix.courier.ui

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/**
 * Records a single voice note as AAC in an MPEG-4 file.
 * Call [start], then [stop] or [cancel].
 */
class VoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L

    fun start(): Boolean {
        // Discards any recording already in progress and deletes its file.
        cancel()
        val out = File(context.cacheDir, "voice-${System.currentTimeMillis()}.m4a")
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
        return runCatching {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioEncodingBitRate(64_000)
            r.setAudioSamplingRate(44_100)
            r.setOutputFile(out.absolutePath)
            r.prepare()
            r.start()
            recorder = r
            file = out
            startedAt = System.currentTimeMillis()
            true
        }.getOrElse {
            // On any setup failure the fields stay cleared, so recording stays false and the empty
            // file is removed.
            r.release()
            out.delete()
            false
        }
    }

    /** Stops and returns the recorded file plus its length in ms, or null if nothing usable was recorded. */
    fun stop(): Pair<File, Long>? {
        val r = recorder ?: return null
        val f = file
        // Wall-clock time since start() succeeded, so this also counts any time spent paused or
        // waiting.
        val ms = System.currentTimeMillis() - startedAt
        // Cleared before stopping, so the recorder counts as idle even if stop throws.
        recorder = null
        file = null
        val ok = runCatching { r.stop() }.isSuccess
        r.release()
        // A note stopped 500 ms after starting is below 700 ms, so its file is deleted and null is
        // returned.
        if (!ok || f == null || ms < MIN_VOICE_MS) {
            f?.delete()
            return null
        }
        return f to ms
    }

    /** Stop and discard anything already recorded. */
    fun cancel() {
        // stop can throw when nothing was captured, which doesn't matter here because the output
        // is discarded.
        runCatching { recorder?.stop() }
        recorder?.release()
        recorder = null
        file?.delete()
        file = null
    }

    val recording: Boolean get() = recorder != null

    private companion object {
        /** Recordings shorter than this are discarded by [stop]. */
        const val MIN_VOICE_MS = 700L
    }
}
