/*
 * Small chat-row composables: a one-line contact name with optional badges, a delivery-status tick
 * icon, and an animated three-dot typing indicator. Badge sizes scale from the name's font size.
 * The three dots share one infinite transition and are offset in phase so they rise in turn.
 */
package com.telnelix.courier.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnelix.courier.R
import com.telnelix.courier.data.Tick

/**
 * Length in milliseconds of one full dot cycle, so it sets the speed of the whole indicator.
 */
private const val DOT_CYCLE_MS = 1100

/**
 * A contact name followed by its optional verified, support and bot badges.
 */
@Composable
fun NameLine(
    name: String,
    verified: Boolean,
    support: Boolean,
    modifier: Modifier = Modifier,
    color: Color = ink,
    fontSize: TextUnit = 17.sp,
    fontWeight: FontWeight = FontWeight.SemiBold,
    bot: Boolean = false,
) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // Row measures weighted children last, so the badges get their space first and a long name
        // ellipsizes instead of pushing them off.
        Text(
            text = name,
            color = color,
            fontSize = fontSize,
            fontWeight = fontWeight,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        if (verified) {
            Spacer(Modifier.width(4.dp))
            // The icon tracks the name size: at the default 17.sp it is about 16.15dp.
            Icon(
                CourierIcons.Verified,
                contentDescription = stringResource(R.string.badge_verified),
                tint = yellow,
                modifier = Modifier.size((fontSize.value * 0.95f).dp),
            )
        }
        if (support) {
            Spacer(Modifier.width(6.dp))
            // The label is 0.62 of the name size, so 17.sp gives about 10.5.sp.
            Text(
                text = stringResource(R.string.badge_support).uppercase(),
                color = yellow,
                fontSize = (fontSize.value * 0.62f).sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.2.sp,
            )
        }
        // Same styling as the support label, but drawn in the muted color instead of yellow.
        if (bot) {
            Spacer(Modifier.width(6.dp))
            Text(
                text = stringResource(R.string.badge_bot),
                color = muted,
                fontSize = (fontSize.value * 0.62f).sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.2.sp,
            )
        }
    }
}

@Composable
fun Ticks(tick: Tick, modifier: Modifier = Modifier) {
    // With no else branch, a new Tick value will not compile until it gets a description here.
    val desc = stringResource(
        when (tick) {
            Tick.SENT -> R.string.tick_sent
            Tick.DELIVERED -> R.string.tick_delivered
            Tick.READ -> R.string.tick_read
        },
    )
    // DELIVERED and READ share the double-tick shape and differ only in tint, yellow for READ.
    Icon(
        imageVector = if (tick == Tick.SENT) CourierIcons.Tick else CourierIcons.DoubleTick,
        contentDescription = desc,
        tint = if (tick == Tick.READ) yellow else muted,
        modifier = modifier.size(16.dp),
    )
}

/**
 * An animated "…" shown while the other side is typing.
 */
@Composable
fun TypingDots(color: Color = yellow, dotSize: Int = 5) {
    // Each dot's animateFloat belongs to this one transition, so all three phases stay in step and
    // only the i / 3 offset separates them.
    val t = rememberInfiniteTransition(label = "typing")
    Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
        repeat(3) { i ->
            val phase by t.animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(tween(DOT_CYCLE_MS), RepeatMode.Restart),
                label = "dot$i",
            )
            // Each dot rides its own slice of the cycle: up, fade, and back down in turn.
            val shifted = ((phase - i / 3f) + 1f) % 1f
            // A triangle wave: lift climbs from 0 to 1 over the first half of the shifted cycle
            // and falls back over the second. At phase 0.2, dot 1 gets shifted ≈ 0.867 and lift ≈
            // 0.267.
            val lift = if (shifted < 0.5f) shifted * 2f else (1f - shifted) * 2f
            Box(
                Modifier
                    .size(dotSize.dp)
                    .graphicsLayer {
                        // The value is negative so the dot moves up. It is in pixels, so at full
                        // lift a dot of size 5 rises 4 pixels.
                        translationY = -lift * dotSize * 0.8f
                        // Opacity runs from 0.35 at rest to 1.0 at the peak.
                        alpha = 0.35f + lift * 0.65f
                    }
                    .background(color, CircleShape),
            )
        }
    }
}
