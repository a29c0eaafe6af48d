package com.telnelix.courier.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import coil.ImageLoader
import com.telnelix.courier.data.InlineResult

/**
 * Draws the row at a list position; the lazy list's item count must match items.size, or lookup
 * throws.
 */
internal class InlinePanelItemContent(
  private val items: List<InlineResult>,
  private val imageLoader: ImageLoader,
  private val onPick: (InlineResult) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
      val result = items[index]
      // The click handler is kept across recompositions until the callback or the result changes.
      val onClick = remember(onPick, result) { { onPick(result) } }
      ResultRow(result, imageLoader, onClick)
    }
}
