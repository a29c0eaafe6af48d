package com.telnelix.courier.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.keyframes
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnelix.courier.R
import com.telnelix.courier.data.Message

/** What the screen shows for a buzz — the kiss-mark emoji. */
const val BUZZ_LIPS = "\uD83D\uDC8B"

/**
 * This is the whole shake, including the final return to centre.
 */
private const val SHAKE_MS = 560

/** The line a buzz leaves in the thread — the kiss mark, shown to both sides. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun BuzzLine(message: Message, sent: Boolean, senderName: String, onLongPress: () -> Unit) {
    // The emoji and the tinted label are separate Texts in one Row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            // Long press reaches a buzz too; a plain tap does nothing.
            .combinedClickable(onLongClick = onLongPress, onClick = {})
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = BUZZ_LIPS,
            fontSize = 30.sp,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = if (sent) stringResource(R.string.buzz_sent)
                   else stringResource(R.string.buzz_received, senderName),
            color = yellow,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.width(8.dp))
        Text(text = clockTime(message.createdAt), color = muted, fontSize = 11.sp)
    }
}

/**
 * Shifts a composable left and right by the current value of [offset] (in px).
 */
fun Modifier.shaking(offset: Animatable<Float, AnimationVector1D>): Modifier =
    graphicsLayer { translationX = offset.value }

/**
 * These are fractions of reachPx that alternate sides and shrink, so the swing dies out; with
 * reachPx = 20 the first two are 20 px and -20 px, and the last is -6 px.
 */
private val SHAKE_STEPS = listOf(1f, -1f, 0.85f, -0.85f, 0.6f, -0.6f, 0.3f, -0.3f)

/** The shake itself as one animatable keyframe spec: reset to the true
 *  centre first, so a buzz landing mid-shake replays from rest instead of
 *  from wherever the last one had left it. */
suspend fun shake(offset: Animatable<Float, AnimationVector1D>, reachPx: Float) {
    offset.snapTo(0f)
    offset.animateTo(
        targetValue = 0f,
        animationSpec = keyframes {
            durationMillis = SHAKE_MS
            // Integer division splits the shake into one more slot than there are steps: 560 / 9 =
            // 62 ms, so keyframes land at 62, 124, … 496 ms.
            val step = SHAKE_MS / (SHAKE_STEPS.size + 1)
            // The last keyframe is at 496 ms, so the final 64 ms settle back to the 0f target at
            // SHAKE_MS.
            SHAKE_STEPS.forEachIndexed { i, f -> (reachPx * f) at (step * (i + 1)) }
        },
    )
}
