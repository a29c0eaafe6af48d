/*
 * Draws one message row of a chat list held newest first, so the entry at index + 1 is the older
 * message drawn above it. Comparing the two decides whether a day pill opens the row and whether
 * the message continues a run from the same sender. That run decides the bubble's author line and
 * run-start look. Gift and buzz messages get their own lines; any other kind goes to
 * MessageBubble, whose callbacks lead back into the view model, the graph's image loader and the
 * caller's handlers. While anything is selected, a full-row overlay turns taps into selection
 * toggles.
 */
package com.telnelix.courier.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.telnelix.courier.CourierGraph
import com.telnelix.courier.R
import com.telnelix.courier.call.CallTarget
import com.telnelix.courier.data.Message
import com.telnelix.courier.data.Room

@Suppress("LongParameterList")
@Composable
internal fun MessageRow(
    message: Message, index: Int, newestFirst: List<Message>, selfId: String,
    selected: Set<String>, onSelected: (Set<String>) -> Unit, context: Context, room: Room?,
    graph: CourierGraph, model: ChatViewModel, onCommand: ((String) -> Unit)?,
    pollActions: PollActions?, onAct: (Message) -> Unit,
    onForward: (Message) -> Unit, levels: Map<String, Int>, playback: Playback,
    onCall: (CallTarget) -> Unit, ui: ChatUi, onPhoto: (String) -> Unit,
    onMoreEmoji: (Message) -> Unit,
) {
    // With newest first, index + 1 is the older neighbour; for the last entry in the list it is
    // null, so that row always starts a run.
    val above = newestFirst.getOrNull(index + 1)
    val mine = message.isMine(selfId)
    // A run needs both sender id and sender type to match; the same id with a different type
    // starts a new run.
    val consecutive = above != null && above.sender.id == message.sender.id && above.sender.type == message.sender.type
    val dayStart = dayOf(message.createdAt)
    // A message with no day never opens a pill; with no message above, any dated message does.
    val newDay = dayStart != null && (above == null || dayOf(above.createdAt) != dayStart)
    val isSelected = message.id in selected
    Box(
        Modifier.fillMaxWidth().background(
            if (isSelected) Yellow.copy(alpha = 0.16f) else Color.Transparent,
        ),
        contentAlignment = Alignment.TopStart,
    ) {
        Column {
            // newDay is true only when dayStart is non-null, so the assertion cannot fail here.
            if (newDay) DayPill(dayLabel(context, dayStart!!))
            if (message.kind == "GIFT") {
                val from = if (message.fromDispatch) stringResource(R.string.dispatch) else message.sender.name
                GiftLine(message, mine, from, { onAct(message) })
            } else if (message.kind == "BUZZ") {
                val from = if (message.fromDispatch) stringResource(R.string.dispatch) else message.sender.name
                BuzzLine(message, mine, from, { onAct(message) })
            } else {
                // Forwarding is offered only for an image or for text holding a link, and only
                // when canForward agrees; otherwise the bubble gets null and offers no forward
                // action.
                val forward: (() -> Unit)? =
                    if (canForward(message) &&
                        (message.kind == "IMAGE" || LinkPreviews.firstLink(message.text) != null)
                    ) {
                        { onForward(message) }
                    } else {
                        null
                    }
                // A group names who sent each incoming note at the start
                // of a run; direct and bot chats need no sender.
                val author = if (!mine && room?.kind != "DIRECT" &&
                    room?.kind != "BOT" && (!consecutive || newDay)
                ) {
                    authorOf(message, room, levels)
                } else {
                    null
                }
                val callTarget = room?.callTargetOf(selfId)
                // Pending bot data reaches only the bubble whose message id matches it, and poll
                // actions are passed only when the room is known and writable, since a null room
                // gives null for canWrite.
                MessageBubble(
                    message,
                    mine,
                    author,
                    // Only my own messages show a tick.
                    if (mine) room?.tickOf(message) else null,
                    !consecutive || newDay,
                    selfId,
                    playback,
                    graph.imageLoader,
                    model::toggleVoice,
                    // Only for a message this phone cannot open: it goes for me alone.
                    { model.delete(setOf(message.id), forEveryone = false) },
                    { image -> onPhoto(model.mediaUrl(image)) },
                    { path, type -> context.sharePath(path, type) },
                    callTarget?.let { target -> { onCall(target) } },
                    BotActions(
                        model::openLink,
                        onCommand,
                        ui.pending
                            ?.takeIf { it.messageId == message.id }?.data,
                        model::pressButton,
                        pollActions.takeIf { room?.canWrite == true },
                    ),
                    { onAct(message) },
                    forward,
                    { emoji -> model.react(message, emoji) },
                    { onMoreEmoji(message) },
                )
            }
        }
        // Overlay the whole row to catch taps while selecting — so
        // nothing inside opens or plays — then select instead.
        if (selected.isNotEmpty()) {
            Box(
                Modifier.matchParentSize()
                    .clickable {
                        // Removing the last selected id leaves an empty set, which drops this
                        // overlay on the next composition and makes the row's own taps work again.
                        onSelected(
                            if (isSelected) selected - message.id else selected + message.id,
                        )
                    },
            )
        }
    }
}
