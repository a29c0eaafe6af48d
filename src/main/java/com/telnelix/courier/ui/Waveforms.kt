package com.telnelix.courier.ui

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import com.telnelix.courier.data.Message
import java.io.File
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Waveforms for voice notes, drawn from the clip's own audio.
 *
 * [barsOf] decodes the clip through the platform decoder and walks the PCM once, keeping the
 * loudest sample of each output buffer. The result is memoised by media id, so each clip is
 * decoded at most once per instance.
 */
class Waveforms(
    private val scope: CoroutineScope,
    private val fileOf: suspend (Message) -> File?,
) {
    private val known = MutableStateFlow<Map<String, FloatArray>>(emptyMap())
    val bars: StateFlow<Map<String, FloatArray>> = known.asStateFlow()

    // Media ids already requested, so the same clip is not decoded twice.
    private val asked = HashSet<String>()

    // At most two clips decode at the same time.
    private val decoding = Semaphore(permits = 2)

    fun request(message: Message) {
        val key = message.mediaId ?: return
        synchronized(asked) {
            // The check and insert run under one lock, so two concurrent requests for one clip
            // launch only one decode. A clip whose decode fails stays in the set and is not
            // retried.
            if (!asked.add(key)) return
        }
        scope.launch {
            val bars = decoding.withPermit {
                // Any failure reading or decoding the clip becomes null, leaving [bars] without an
                // entry for it.
                runCatching { fileOf(message)?.let { withContext(Dispatchers.Default) { barsOf(it) } } }.getOrNull()
            } ?: return@launch
            // The map is replaced, never mutated, so collectors always see a fresh snapshot.
            known.update { it + (key to bars) }
        }
    }

    companion object {
        /** Points per waveform. */
        const val BARS = 40

        // Floor (a real but quiet level) and contrast of the shaping curve.
        private const val FLOOR = 0.08f
        private const val CONTRAST = 0.8f

        /** How long each dequeue call waits for a codec buffer. */
        private const val TIMEOUT_US = 10_000L

        /**
         * Peak amplitude per bar, normalised to 0..1. Null when the file has no audio track or
         * nothing was decoded from it, so the caller keeps its placeholder waveform.
         */
        fun barsOf(file: File): FloatArray? {
            val extractor = MediaExtractor()
            try {
                extractor.setDataSource(file.absolutePath)
                val track = (0 until extractor.trackCount).firstOrNull { i ->
                    extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
                } ?: return null
                extractor.selectTrack(track)
                val format = extractor.getTrackFormat(track)
                val peaks = decodePeaks(extractor, format)
                return if (peaks.isNotEmpty()) shape(peaks) else null
            } finally {
                extractor.release()
            }
        }

        /** Highest sample in each chunk of the decoded PCM, in decode order. */
        private fun decodePeaks(extractor: MediaExtractor, format: MediaFormat): List<Float> {
            val mime = format.getString(MediaFormat.KEY_MIME)!!
            val codec = MediaCodec.createDecoderByType(mime)
            val peaks = ArrayList<Float>()
            try {
                codec.configure(format, null, null, 0)
                codec.start()
                val info = MediaCodec.BufferInfo()
                var inputDone = false
                var outputDone = false
                while (!outputDone) {
                    // Input is fed one sample per round until end of stream, then the loop only
                    // drains output.
                    if (!inputDone) inputDone = feed(codec, extractor)
                    val out = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                    // Negative results are status codes (timeout, format change) and carry no data.
                    if (out >= 0) {
                        val buffer = codec.getOutputBuffer(out)
                        if (buffer != null && info.size > 0) {
                            // This reads the output as 16-bit little-endian PCM: two bytes per
                            // sample, with every channel's samples in one run.
                            val pcm = buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                            val samples = info.size / 2
                            var peak = 0
                            for (i in 0 until samples) {
                                // abs(-32768) is 32768, so a peak can reach about 1.00003; [shape]
                                // renormalises anyway.
                                peak = maxOf(peak, abs(pcm.get(i).toInt()))
                            }
                            // There is one peak per output buffer, so how many peaks a clip yields
                            // depends on the decoder's buffer size.
                            peaks.add(peak / 32767f)
                        }
                        codec.releaseOutputBuffer(out, false)
                        // The end-of-stream buffer may be empty; it is still released before the
                        // loop ends.
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
                    }
                }
            } finally {
                // If configure or start threw, stop can throw too; it is caught so release still
                // runs.
                runCatching { codec.stop() }
                codec.release()
            }
            return peaks
        }

        /** Queue the next encoded sample. True once the extractor has run out. */
        private fun feed(codec: MediaCodec, extractor: MediaExtractor): Boolean {
            val slot = codec.dequeueInputBuffer(TIMEOUT_US)
            // If no input slot frees up within the timeout, the caller retries on its next round.
            if (slot < 0) return false
            val buffer = codec.getInputBuffer(slot)!!
            val size = extractor.readSampleData(buffer, 0)
            if (size < 0) {
                codec.queueInputBuffer(slot, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                return true
            }
            codec.queueInputBuffer(slot, 0, size, extractor.sampleTime, 0)
            extractor.advance()
            return false
        }

        /**
         * Fold the decoded peaks down to [BARS] values.
         *
         * Each bar takes the maximum of its slice of peaks. The envelope is then normalised to
         * its loudest bar and run through a gentle curve so quiet passages still register above
         * [FLOOR]. A silent clip gives a flat waveform at [FLOOR].
         */
        private fun shape(peaks: List<Float>): FloatArray {
            val smoothed = FloatArray(BARS)
            for (bar in 0 until BARS) {
                // With 100 peaks, bar 0 covers 0..1 and bar 1 covers 2..4. With 10 peaks, bar 5
                // gets from=1 and to=2, so peaks repeat across bars.
                val from = (peaks.size * bar / BARS).coerceAtMost(peaks.size - 1)
                val to = maxOf(from + 1, peaks.size * (bar + 1) / BARS).coerceAtMost(peaks.size)
                var max = peaks[from]
                for (i in from until to) max = maxOf(max, peaks[i])
                smoothed[bar] = max
            }
            val top = smoothed.max()
            if (top <= 0f) return FloatArray(BARS) { FLOOR }
            // A bar at a quarter of top gives 0.25^0.8 ≈ 0.33, so its value is 0.08 + 0.33 × 0.92
            // ≈ 0.38.
            return FloatArray(BARS) { bar ->
                val restrained = (smoothed[bar] / top).toDouble().pow(CONTRAST.toDouble()).toFloat()
                (FLOOR + restrained * (1f - FLOOR)).coerceIn(FLOOR, 1f)
            }
        }

        /**
         * The placeholder shown before a clip has decoded — seeded by [seed], so the same seed
         * always gives the same pattern.
         */
        fun placeholder(seed: String): FloatArray {
            // The mask keeps the state a non-negative 31-bit value, so the product below stays
            // under 2^62.
            var state = (seed.hashCode().toLong() and 0x7fffffffL)
            return FloatArray(BARS) {
                // Cheap LCG: plenty for a decorative waveform, and deterministic.
                state = (state * 1103515245 + 12345) and 0x7fffffffL
                // Values fall in 0.18..0.4997.
                0.18f + (state % 1000) / 1000f * 0.32f
            }
        }

    }
}
