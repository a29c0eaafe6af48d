/*
 * Adds one clickable row per command choice to a lazy list, with the command text in bold yellow
 * followed by its description in muted grey. A tap hands the tapped choice to the callback, and
 * the rows keep no state of their own.
 */
package com.telnelix.courier.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One row per command choice; tapping a row hands its choice to [onPick]. */
internal fun LazyListScope.commandListItems(
    items: List<CommandChoice>,
    onPick: (CommandChoice) -> Unit,
) {
    // No key is given, so rows are tracked by their position in the list; an empty list adds no
    // rows.
    items(items) { command ->
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { onPick(command) }
                .padding(horizontal = 20.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The command has no line limit, so a long command wraps instead of being cut.
            Text(
                command.text,
                color = yellow,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.width(12.dp))
            // The description keeps to one line and ends in an ellipsis when it doesn't fit the
            // width left after the command and gap.
            Text(
                command.description,
                color = muted,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
