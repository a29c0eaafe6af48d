package com.telnelix.courier.ui

import androidx.compose.foundation.lazy.LazyListState
import com.telnelix.courier.data.Typist

/** Scrolls the bubble at [at] into view, past the rendered typing row (reverse layout). */
private suspend fun scrollToEntry(listState: LazyListState, at: Int, typist: Typist?) {
  // Example: at 3 with a typist targets item 4, otherwise 3.
  listState.animateScrollToItem(at + if (typist != null) 1 else 0)
}
