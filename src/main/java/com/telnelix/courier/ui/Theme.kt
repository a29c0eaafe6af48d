package com.telnelix.courier.ui

import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.os.SystemClock
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import java.util.Random
import kotlin.math.PI
import kotlin.math.sign
import kotlin.math.sin

// Brand yellow is used as a fill, with dark ink on it.
val Yellow = Color(0xFFFFC627)
val OnYellow = Color(0xFF121212)
val Screen = Color(0xFF0A0A0B)
val Bubble = Color(0xFF1A1A1D)
val Line = Color(0xFF242428)
val Ink = Color(0xFFF2F2F3)
val MineInk = Color(0xFFDCCB8E)
val Muted = Color(0xFF9A9AA2)
val Danger = Color(0xFFFF5A4E)
val Online = Color(0xFF3DDC84)
val Page = Color(0xFF111113)
val Field = Color(0xFF1C1C20)

/** Translucent fill of cards laid over the wallpaper. */
val GlassFill = Color(0xCC1A1A1D)

/**
 * The wallpaper's layers: tiles of 220 dp with faint marks, repeated in both directions, made once
 * per density.
 */
object Wallpaper {
    private var cached: Pair<Float, List<Shader>>? = null

    fun shaders(density: Float): List<Shader> {
        cached?.let { (d, list) -> if (d == density) return list }
        val tile = (220f * density).toInt().coerceAtLeast(1)
        val list = listOf(0x0DFFC627 to 5, 0x0AF2F2F3 to 3).mapIndexed { layer, (argb, count) ->
            val bitmap = Bitmap.createBitmap(tile, tile, Bitmap.Config.ARGB_8888)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = argb }
            val canvas = Canvas(bitmap)
            val random = Random(layer.toLong())
            repeat(count) {
                canvas.drawCircle(random.nextFloat() * tile, random.nextFloat() * tile, (6 + random.nextInt(14)) * density, paint)
            }
            BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        }
        cached = density to list
        return list
    }
}

// Drift of one wallpaper layer: a steady speed in dp/s on each axis plus a
// sinusoidal sway of `swayDp` with a period of `swayPeriodS` seconds.
private class Drift(
    val dxDpS: Float,
    val dyDpS: Float,
    val swayDp: Float,
    val swayPeriodS: Float,
)

/**
 * Indexed by each shader's position in Wallpaper.shaders, so this list needs at least as many
 * entries as that list has shaders.
 */
private val DRIFTS = listOf(
    Drift(4f, -2.6f, 6f, 23f),
    Drift(-2.4f, -1.5f, 4f, 31f),
)

private const val DRIFT_FRAME_MS = 32L // ~30 fps

/**
 * The app-wide background: a flat dark fill with the [Wallpaper] layers
 * drifting slowly over it. When system animations are disabled the frame
 * ticker never runs, so the layers are only drawn when something else
 * causes a redraw.
 */
fun Modifier.backdrop(): Modifier = composed {
    val time = remember { mutableLongStateOf(0L) }
    // Read once per composition: the setting isn't observable state, so changing it later doesn't
    // start or stop the ticker by itself.
    val animating = ValueAnimator.areAnimatorsEnabled()
    if (animating) {
        LaunchedEffect(Unit) {
            while (true) withFrameMillis { now ->
                // Throttled to ~30 fps: the tick only nudges the drift matrix, so
                // there's no reason to redraw at the display's full refresh rate.
                if (now - time.longValue >= DRIFT_FRAME_MS) time.longValue = now
            }
        }
    }
    // Remembered so drawing allocates nothing per frame; both are shared by every layer, which
    // sets its own translation and shader before drawing.
    val matrix = remember { Matrix() }
    val paint = remember { Paint() }
    // `time` is read ONLY inside this draw lambda (not in composition) so the
    // composable itself never recomposes.
    drawBehind {
        time.longValue // keep the redraw driven off the frame clock
        drawRect(Page)
        // The offset comes from uptime rather than from the throttled tick, so the layers stay
        // where they should be however rarely a redraw happens.
        val t = SystemClock.uptimeMillis() / 1000f
        val shaders = Wallpaper.shaders(density)
        val tile = 220f * density
        for ((index, shader) in shaders.withIndex()) {
            val drift = DRIFTS[index]
            val sway = sin(t * 2f * PI.toFloat() / drift.swayPeriodS) * drift.swayDp * density
            // With density 2 at t = 100 s and ignoring sway, the offset is 4 × 100 × 2 = 800 px,
            // and 800 % 440 = 360.
            val dx = ((drift.dxDpS * t * density) + sway) % tile
            val dy = ((drift.dyDpS * t * density) - sway / 2f) % tile
            // `%` keeps the dividend's sign; shift negative offsets into [0, tile).
            val tx = if (dx != 0f && sign(dx) != sign(tile)) dx + tile else dx
            val ty = if (dy != 0f && sign(dy) != sign(tile)) dy + tile else dy
            matrix.setTranslate(tx, ty)
            shader.setLocalMatrix(matrix)
            paint.shader = shader
            drawContext.canvas.nativeCanvas.drawRect(0f, 0f, size.width, size.height, paint)
        }
    }
}

@Composable
fun CourierTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Yellow,
            onPrimary = OnYellow,
            secondary = Yellow,
            onSecondary = OnYellow,
            background = Screen,
            onBackground = Ink,
            surface = Screen,
            onSurface = Ink,
            surfaceVariant = Bubble,
            onSurfaceVariant = Muted,
            error = Danger,
            outline = Line,
            surfaceContainer = Bubble,
            surfaceContainerHigh = Bubble
        ),
        content = content
    )
}
