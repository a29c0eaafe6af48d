/*
 * Renders one picker row per index of items as the item content of a lazy list. invoke receives
 * the item scope, the index, the composer and the change flags, and passes all four unchanged to
 * the stored composable content. That content looks up items[index], gets the title through
 * titleOf, and calls onPick with that room when the row is tapped.
 */
package com.telnelix.courier.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnelix.courier.data.Room

internal class ForwardPickerItem(
  private val items: List<Room>,
  private val titleOf: (Room) -> String,
  private val onPick: (Room) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  // One row per room: avatar and title; tapping the row picks the room.
  private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
    val room = items[index]
    val title = titleOf(room)
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .clickable { onPick(room) }
        .padding(horizontal = 16.dp, vertical = 9.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The avatar and the text both use the one title from titleOf, so they always match for each
      // room.
      Avatar(title, 42)
      Spacer(Modifier.width(12.dp))
      // maxLines = 1 with an ellipsis keeps each row to one line of text, however long the title
      // is.
      Text(
        text = title,
        color = Ink,
        fontSize = 16.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
      )
    }
  }

  // A composable item lambda is compiled to a Function4 that also takes the Composer and change flags.
  @Suppress("UNCHECKED_CAST")
  override fun invoke(
    itemScope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    (content as Function4<LazyItemScope, Int, Composer, Int, Unit>).invoke(itemScope, index, composer, changed)
  }
}
