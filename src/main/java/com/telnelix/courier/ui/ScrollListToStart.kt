package com.telnelix.courier.ui

import androidx.compose.foundation.lazy.LazyListState

/**
 * Animates the list back to its first item.
 */
internal suspend fun scrollListToStart(listState: LazyListState) = listState.animateScrollToItem(0)
