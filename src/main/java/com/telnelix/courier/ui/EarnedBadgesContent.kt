package com.telnelix.courier.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** One cell per badge, marked when it is among the earned ones. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.EarnedBadgesContent(earned: Set<String>) {
    // Every entry of BADGES gets an equal-width cell, earned or not, in BADGES order.
    for ((key, meta) in BADGES) BadgeCell(meta, key in earned, Modifier.weight(1f))
}
