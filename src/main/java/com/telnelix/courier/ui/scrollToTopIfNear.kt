package com.telnelix.courier.ui

import androidx.compose.foundation.lazy.LazyListState

/** Scrolls to the newest message when already near the end of the list. */
private suspend fun scrollToTopIfNear(listState: LazyListState) {
  // Scrolls only from index 0 or 1; farther readers stay put.
  if (listState.firstVisibleItemIndex <= 1) listState.animateScrollToItem(0)
}
