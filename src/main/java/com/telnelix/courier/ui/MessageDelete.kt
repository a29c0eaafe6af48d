/*
 * Builds the message-deletion UI: a selection bar with close, counter, optional extra and delete
 * buttons, a rule deciding whether "for everyone" deletion is allowed, and a confirmation dialog.
 * The dialog shows the "for everyone" choice only when its forEveryone flag is true, and reports
 * the pick through onDelete(true) or onDelete(false). Cancelling or dismissing the dialog goes to
 * onDismiss and never calls onDelete.
 */
package com.telnelix.courier.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BookmarkBorder
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.telnelix.courier.R
import com.telnelix.courier.data.Message

import java.time.Instant

/**
 * Шторка выделения: крестик закрывает выделение, дальше счетчик, необязательная
 * дополнительная кнопка и удаление.
 */
@Composable
internal fun SelectionBar(count: Int, onClose: () -> Unit, onExtra: (() -> Unit)?, onDelete: () -> Unit) {
    // Fixed 48dp height keeps the bar the same size whether or not the extra button is shown.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 8.dp)
            .height(48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onClose) {
            Icon(Icons.Rounded.Close, contentDescription = null, tint = yellow)
        }
        Spacer(Modifier.width(8.dp))
        // weight(1f) lets the counter take all leftover width, which pushes the extra and delete
        // icons to the right edge.
        Text(
            count.toString(),
            Modifier.weight(1f),
            color = ink,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The extra action exists only when a callback is passed, so a null callback removes the
        // button entirely rather than disabling it.
        if (onExtra != null) {
            IconButton(onClick = onExtra) {
                Icon(Icons.Rounded.BookmarkBorder, contentDescription = null, tint = yellow)
            }
        }
        IconButton(onClick = onDelete) {
            Icon(Icons.Rounded.Delete, contentDescription = null, tint = yellow)
        }
    }
}

/**
 * "Для всех": модератор удаляет всегда, а участник только свои сообщения моложе двух суток.
 * Время сравнивается в миллисекундах; сообщение с неразборчивой датой делает "для всех"
 * недоступным.
 */
internal fun canDeleteForEveryone(
    messages: List<Message>,
    selfId: String,
    moderator: Boolean,
    now: Long = System.currentTimeMillis(),
): Boolean {
    // Needed because all on an empty list returns true, which would otherwise enable "for
    // everyone" for nothing selected.
    if (messages.isEmpty()) return false
    // Moderators skip both the ownership and the age checks, so timestamps are not parsed at all.
    if (moderator) return true
    return messages.all { m ->
        val millis = runCatching { Instant.parse(m.createdAt).toEpochMilli() }.getOrNull()
        // Strict less-than: a message 47 hours old gives 169,200,000 ms, under 172,800,000, and is
        // allowed. One exactly 48 hours old is refused.
        m.isMine(selfId) && millis != null && now - millis < DELETE_FOR_EVERYONE_MS
    }
}

/**
 * Двое суток в миллисекундах.
 */
private const val DELETE_FOR_EVERYONE_MS = 172_800_000L

/**
 * Shows the delete confirmation with the choices stacked and right-aligned under a title.
 */
@Composable
internal fun DeleteDialog(count: Int, forEveryone: Boolean, onDelete: (Boolean) -> Unit, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(field)
                .padding(top = 22.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A count of exactly 1 uses the singular title. Any other count is passed as the
            // format argument of the plural title.
            Text(
                if (count == 1) stringResource(R.string.delete_one_title) else stringResource(R.string.delete_many_title, count),
                Modifier.padding(horizontal = 24.dp),
                color = ink,
                fontSize = 18.sp,
            )
            Spacer(Modifier.height(14.dp))
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End,
            ) {
                // Choices appear in a fixed order: "for everyone" (only if allowed), then "for
                // me", then cancel.
                if (forEveryone) {
                    Choice(stringResource(R.string.delete_for_everyone)) { onDelete(true) }
                }
                Choice(stringResource(R.string.delete_for_me)) { onDelete(false) }
                Choice(stringResource(R.string.cancel), onDismiss)
            }
        }
    }
}

@Composable
private fun Choice(label: String, onClick: () -> Unit) {
    // Clip comes before clickable so the ripple stays inside the rounded shape. Padding comes
    // after it so the padded area is also tappable.
    Text(
        label,
        Modifier
            .clip(RoundedCornerShape(18.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 11.dp),
        color = yellow,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
