package com.telnelix.courier.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import com.telnelix.courier.data.Message

/** Supplier for the amplitude waveforms. Null when none is provided. */
val LocalWaveforms = compositionLocalOf<Waveforms?> { null }

private val WAVE_HEIGHT = 30.dp

/**
 * The amplitude envelope for a voice note from the [Waveforms] store. Returns null when no store
 * is provided, when the message has no media id, or until the bars for that id are available.
 */
@Composable
fun rememberWaveform(message: Message): FloatArray? {
    val supplier = LocalWaveforms.current ?: return null
    val bars by supplier.bars.collectAsState()
    val mediaId = message.mediaId
    // Re-trigger the request whenever the media id changes.
    LaunchedEffect(mediaId) { supplier.request(message) }
    return mediaId?.let { bars[it] }
}

/**
 * The amplitude bars of a voice note, filled up to [progress] (0..1) for playback and
 * faded in on arrival. [bars] is the envelope from [rememberWaveform]; when it's null
 * a placeholder derived from [seed] renders instead.
 */
@Composable
fun VoiceWave(
    bars: FloatArray?,
    seed: String,
    progress: Float,
    playedColor: Color,
    idleColor: Color,
    modifier: Modifier = Modifier,
) {
    val amplitudes = bars ?: remember(seed) { Waveforms.placeholder(seed) }
    // The envelope grows in once it arrives instead of jumping.
    val reveal = remember { Animatable(if (bars == null) 1f else 0f) }
    // Keyed on null-ness, so the grow-in runs once when bars first arrive. A later non-null array
    // replacing another does not replay it.
    LaunchedEffect(bars != null) {
        if (bars == null) return@LaunchedEffect
        reveal.snapTo(0f)
        reveal.animateTo(1f, tween(420, easing = FastOutSlowInEasing))
    }
    Canvas(modifier = modifier.fillMaxWidth().height(WAVE_HEIGHT)) {
        val n = amplitudes.size
        // With an empty array the slot width is infinite, but the loop draws nothing.
        val slot = size.width / n
        val bw = (slot * 0.56f).coerceAtMost(3.dp.toPx())
        val cy = size.height / 2f
        val playedUpTo = progress.coerceIn(0f, 1f) * n
        amplitudes.forEachIndexed { i, amp ->
            val x = i * slot + slot / 2f
            // The bw/2 floor keeps silent bars visible as dots. Subtracting bw keeps the round
            // caps, which extend bw/2 past each end, inside the canvas height.
            val half = maxOf(bw / 2f, amp * reveal.value * (size.height - bw) / 2f)
            val color = when {
                i + 1 <= playedUpTo -> playedColor
                // A bar that progress falls inside is drawn partly faded. For example, n = 40 and
                // progress 0.5125 give playedUpTo 20.5, so bar 20 gets alpha 0.55 + 0.45 × 0.5 =
                // 0.775.
                i < playedUpTo -> playedColor.copy(alpha = 0.55f + 0.45f * (playedUpTo - i))
                else -> idleColor
            }
            drawLine(
                color = color,
                start = Offset(x, cy - half),
                end = Offset(x, cy + half),
                strokeWidth = bw,
                cap = StrokeCap.Round,
            )
        }
    }
}
