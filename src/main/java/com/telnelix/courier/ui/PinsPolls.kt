package com.telnelix.courier.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import coil.ImageLoader
import coil.compose.AsyncImage

import com.telnelix.courier.R
import com.telnelix.courier.data.InlineResult
import com.telnelix.courier.data.Message
import com.telnelix.courier.data.PinnedMessage
import com.telnelix.courier.data.Poll
import com.telnelix.courier.data.ResultsButton
import com.telnelix.courier.data.Voter

import kotlin.math.roundToInt

/**
 * The pinned-message banner.
 *
 * It shows the pin at [index]: tap anywhere → [onTap], and when [canPin] is set an unpin button
 * → [onUnpin]. If more than one message is pinned the label reads "Pinned Message #N of M" so it
 * is obvious there are several. Nothing is drawn when [index] is out of range.
 */
@Composable
fun PinnedBar(
    pins: List<PinnedMessage>,
    index: Int,
    preview: (Message) -> String,
    canPin: Boolean,
    onTap: () -> Unit,
    onUnpin: () -> Unit,
) {
    // getOrNull turns an out-of-range index into null, and the early return then skips the divider
    // as well. An empty pin list or a stale index draws nothing at all.
    val pin = pins.getOrNull(index) ?: return
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onTap)
            .padding(start = 16.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(CourierIcons.Pin, null, Modifier.size(18.dp), tint = yellow)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                if (pins.size > 1) {
                    // index is zero-based, so it is shown plus one. For example, index 0 with
                    // three pins gives the arguments 1 and 3.
                    stringResource(R.string.pinned_count, index + 1, pins.size)
                } else {
                    stringResource(R.string.pinned_message)
                },
                color = yellow, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            )
            Text(
                preview(pin.message), color = ink, fontSize = 14.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        if (canPin) {
            IconButton(onClick = onUnpin) {
                Icon(CourierIcons.Close, stringResource(R.string.unpin), Modifier.size(18.dp), tint = muted)
            }
        }
    }
    // This divider is drawn only when a pin exists, because of the early return above.
    HorizontalDivider(color = line)
}

/**
 * The small "via @bot" attribution line for a message sent through a bot.
 */
@Composable
fun ViaBotLabel(username: String) {
    Text(
        stringResource(R.string.via_bot, username), color = yellow, fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(bottom = 2.dp),
    )
}

/**
 * Marks a message that carried Mini App data.
 */
@Composable
fun WebAppDataLabel() {
    Text(
        stringResource(R.string.webapp_data_sent), color = muted, fontSize = 12.sp,
        fontStyle = FontStyle.Italic,
        modifier = Modifier.padding(bottom = 2.dp),
    )
}

/**
 * The message body for a poll bubble: the question, whether it is anonymous and/or
 * multiple-choice, its options, and a footer with the vote count.
 *
 * Voting is tap-to-select on a multiple-choice poll (a checkbox toggles the draft) and tap-once on
 * a single-choice one (the vote is sent immediately). A poll that has been voted in, or closed,
 * shows its results as bars instead.
 *
 * [actions] groups what the viewing side can do — vote, close, and name the voters — so this
 * stays a readable function. Null when nothing is wired, in which case the poll is shown without
 * the controls that need a handler.
 */
@Composable
fun PollView(message: Message, poll: Poll, actions: PollActions?) {
    // Tapping an option before this user has voted is a vote ⏤ once voted (or closed, or with no
    // handler) the same surface shows the results instead.
    val votable = actions != null && !poll.voted && !poll.closed
    // The draft holds option indices, not texts. Keying on message.id throws away a half-made
    // selection when this slot starts showing a different message.
    val draft = remember(message.id) { mutableStateListOf<Int>() }
    val showVoters = remember { mutableStateOf(false) }
    Column(Modifier.widthIn(min = 230.dp, max = 280.dp)) {
        Text(
            poll.question, color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
        )
        val settings = listOfNotNull(
            stringResource(if (poll.anonymous) R.string.poll_anonymous_label else R.string.poll_public_label),
            stringResource(R.string.poll_multiple_label).takeIf { poll.multiple },
        ).joinToString(" · ")
        Text(
            settings, color = muted, fontSize = 12.sp,
            modifier = Modifier.padding(top = 2.dp, bottom = 6.dp),
        )
        // The option's position i is what gets voted for, so the order of poll.options must match
        // the order the vote handler expects.
        poll.options.forEachIndexed { i, option ->
            if (votable) {
                ChoiceLine(
                    text = option.text,
                    selected = i in draft,
                    multiple = poll.multiple,
                    onTap = {
                        if (!poll.multiple) {
                            // A single-choice tap sends at once and never touches the draft. That
                            // is why no Vote link is needed for it.
                            actions?.onVote(message, listOf(i))
                        } else if (i in draft) {
                            draft.remove(i)
                        } else {
                            draft.add(i)
                        }
                    },
                )
            } else {
                ResultLine(
                    text = option.text,
                    votes = option.votes,
                    total = poll.totalVoters,
                    chosen = i in poll.mine,
                )
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(top = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // A closed poll says so instead of counting its voters.
            Text(
                if (poll.closed) {
                    stringResource(R.string.poll_closed)
                } else {
                    pluralStringResource(R.plurals.poll_votes, poll.totalVoters, poll.totalVoters)
                },
                color = muted, fontSize = 12.sp,
                modifier = Modifier.weight(1f),
            )
            if (votable && poll.multiple && draft.isNotEmpty()) {
                PollLink(stringResource(R.string.poll_vote)) {
                    // Sorting sends the indices in option order whatever the tap order was. For
                    // example, tapping 2 and then 0 sends [0, 2].
                    actions?.onVote(message, draft.sorted())
                }
            }
            // Retract is offered only after this user has voted and while the poll is still open.
            if (actions != null && poll.voted && !poll.closed) {
                // An empty choice list is the retraction.
                PollLink(stringResource(R.string.poll_retract)) { actions.onVote(message, emptyList()) }
            }
        }
        // Who voted — offered only on a public poll that has somebody in it.
        val hasPublicVoters = !poll.anonymous && poll.totalVoters > 0
        // canClose is asked only when there are actions and the poll is still open. The && stops
        // it being called otherwise.
        val closable = actions != null && !poll.closed && actions.canClose(message)
        if (actions != null && (hasPublicVoters || closable)) {
            Row(
                Modifier.padding(top = 2.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                if (hasPublicVoters) PollLink(stringResource(R.string.poll_voters)) { showVoters.value = true }
                if (closable) PollLink(stringResource(R.string.poll_close)) { actions.onClose(message) }
            }
        }
    }
    // Voter names come from actions.voterName, so the dialog cannot open without actions even if
    // the flag is set.
    if (showVoters.value && actions != null) {
        VotersDialog(poll, actions.voterName) { showVoters.value = false }
    }
}

/** One of the quiet actions under a poll bubble ⏤ vote, retract, voters, close — all one style. */
@Composable
private fun PollLink(text: String, onTap: () -> Unit) {
    Text(
        text, color = yellow, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clickable(onClick = onTap).padding(vertical = 4.dp),
    )
}

/**
 * A tappable option line while voting. The mark says what kind of choice this is — an open circle
 * for "one answer only", an open square for "several" — and a filled tick means it is part of the
 * draft.
 */
@Composable
private fun ChoiceLine(text: String, selected: Boolean, multiple: Boolean, onTap: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onTap).padding(vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (selected) {
            Icon(CourierIcons.Tick, null, Modifier.size(18.dp), tint = yellow)
        } else {
            Box(
                Modifier.size(18.dp).border(
                    1.5.dp, muted, if (multiple) RoundedCornerShape(4.dp) else CircleShape,
                ),
            )
        }
        Spacer(Modifier.width(10.dp))
        Text(text, color = ink, fontSize = 15.sp)
    }
}

/**
 * An option once results are shown: the text, its percentage, and a bar filled to match — an
 * option the viewer voted for carries a yellow tick.
 */
@Composable
private fun ResultLine(text: String, votes: Int, total: Int, chosen: Boolean) {
    // A zero total would divide by zero, so it shows 0% with an empty bar instead. The total is
    // totalVoters, not the sum of votes, so a multiple-choice poll can add up past 100%. For
    // example, 3 of 8 gives 0.375, which shows as 38%.
    val fraction = if (total == 0) 0f else votes.toFloat() / total
    Column(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each share is rounded on its own, so the shares need not add up to 100. Three
            // options with one vote each out of three show 33% each, 99% in all.
            Text(
                "${(fraction * 100).roundToInt()}%", color = ink, fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.width(42.dp),
            )
            Text(text, color = ink, fontSize = 15.sp, modifier = Modifier.weight(1f))
            if (chosen) {
                Icon(CourierIcons.Tick, null, Modifier.size(16.dp), tint = yellow)
            }
        }
        // The start padding equals the 42dp percentage column, so the track begins under the
        // option text.
        Box(
            Modifier.padding(start = 42.dp, top = 4.dp)
                .fillMaxWidth().height(2.dp).background(line),
        ) {
            // The fill is that fraction of the track's width. 0 draws nothing and 1 fills the
            // whole track.
            Box(
                Modifier.fillMaxWidth(fraction).height(2.dp)
                    .background(if (chosen) yellow else muted),
            )
        }
    }
}

/**
 * The voters dialog: one heading per option and the names under it.
 */
@Composable
private fun VotersDialog(poll: Poll, name: (Voter) -> String, onClose: () -> Unit) {
    Dialog(onDismissRequest = onClose) {
        Column(
            Modifier.clip(RoundedCornerShape(20.dp)).background(field)
                .padding(20.dp).heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
        ) {
            Text(
                stringResource(R.string.poll_voters), color = ink, fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            poll.options.forEachIndexed { i, option ->
                Spacer(Modifier.height(14.dp))
                Text(
                    option.text, color = yellow, fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // voters may be null or shorter than options. Both cases give an empty list, and
                // the option then shows the no-voters note.
                val names = poll.voters?.getOrNull(i).orEmpty()
                if (names.isEmpty()) {
                    Text(
                        stringResource(R.string.poll_no_voters), color = muted, fontSize = 14.sp,
                    )
                }
                for (voter in names) {
                    Text(
                        name(voter), color = ink, fontSize = 15.sp,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
        }
    }
}

/**
 * The poll builder — question, options, anonymous + multiple toggles, sent. A blank question or
 * fewer than two options is not a poll, so the button waits for both.
 */
@Composable
fun PollComposerDialog(
    onSend: (question: String, options: List<String>, multiple: Boolean, anonymous: Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    val question = remember { mutableStateOf("") }
    // The builder starts with two empty boxes, the fewest a poll needs.
    val options = remember { mutableStateListOf("", "") }
    val multiple = remember { mutableStateOf(false) }
    val anonymous = remember { mutableStateOf(true) }
    // This is worked out again on every recomposition. Blank boxes are dropped and the rest
    // trimmed, with order kept. For example, ["  Yes ", "", "No"] becomes ["Yes", "No"].
    val filled = options.map(String::trim).filter(String::isNotEmpty)
    val sendable = question.value.isNotBlank() && filled.size >= 2

    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.clip(RoundedCornerShape(20.dp)).background(field)
                .padding(20.dp).heightIn(max = 560.dp).verticalScroll(rememberScrollState()),
        ) {
            Text(
                stringResource(R.string.poll_new), color = ink, fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(14.dp))
            // The question is capped at 300 characters and each option at 100. LineField enforces
            // the cap, so typed and pasted text alike is cut.
            LineField(question.value, stringResource(R.string.poll_question), 300) { question.value = it }
            Spacer(Modifier.height(8.dp))
            // Boxes are only ever added, never removed. Clearing one just leaves it blank, and
            // filled skips it.
            options.forEachIndexed { i, value ->
                LineField(value, stringResource(R.string.poll_option, i + 1), 100) { text ->
                    options[i] = text
                    // The last box filling up earns the next one, up to ten.
                    if (i == options.lastIndex && text.isNotBlank() && options.size < 10) options.add("")
                }
            }
            Spacer(Modifier.height(10.dp))
            ToggleLine(stringResource(R.string.poll_anonymous), anonymous.value) { anonymous.value = !anonymous.value }
            ToggleLine(stringResource(R.string.poll_multiple), multiple.value) { multiple.value = !multiple.value }
            if (!sendable) {
                Text(
                    stringResource(R.string.poll_needs), color = muted, fontSize = 12.sp,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
            Row(
                Modifier.fillMaxWidth().padding(top = 12.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    stringResource(R.string.cancel), color = muted, fontSize = 15.sp,
                    modifier = Modifier.clickable(onClick = onDismiss).padding(12.dp),
                )
                Text(
                    stringResource(R.string.poll_send),
                    color = if (sendable) yellow else muted,
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clickable(enabled = sendable) {
                            // The question is trimmed here. The options were already trimmed in
                            // filled.
                            onSend(question.value.trim(), filled, multiple.value, anonymous.value)
                        }
                        .padding(12.dp),
                )
            }
        }
    }
}

/** A one-line field without the bubble chrome — a poll's question and options each get one. */
@Composable
private fun LineField(
    value: String, hint: String, max: Int, onChange: (String) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Box {
            // The hint sits behind the field in the same Box and shows through, because
            // BasicTextField draws no background. It disappears with the first character.
            if (value.isEmpty()) Text(hint, color = muted, fontSize = 16.sp)
            BasicTextField(
                value = value,
                onValueChange = { onChange(it.take(max)) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = ink, fontSize = 16.sp),
                cursorBrush = SolidColor(yellow),
            )
        }
        Spacer(Modifier.height(6.dp))
        HorizontalDivider(color = line)
    }
}

/** A toggle drawn as a tick in a square rather than a platform switch. */
@Composable
private fun ToggleLine(label: String, on: Boolean, onTap: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onTap).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (on) {
            Icon(CourierIcons.Tick, null, Modifier.size(18.dp), tint = yellow)
        } else {
            Box(Modifier.size(18.dp).border(1.5.dp, muted, RoundedCornerShape(4.dp)))
        }
        Spacer(Modifier.width(10.dp))
        Text(label, color = ink, fontSize = 15.sp)
    }
}
/**
 * A tappable row with an apps icon that calls [onOpen], set off by a divider above it.
 */
@Composable
fun MiniAppRow(text: String, onOpen: () -> Unit) {
    HorizontalDivider(color = line)
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen)
            .padding(horizontal = 18.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(CourierIcons.Apps, null, Modifier.size(18.dp), tint = yellow)
        Spacer(Modifier.width(10.dp))
        Text(text, color = yellow, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * The inline-results panel shown while an `@bot` query is active:
 *
 * - a header strip always shows "@bot" and the one-line placeholder (or a searching note);
 * - a button row sits under it when the bot's answer carried one;
 * - an empty note when the answer has no results and nothing is loading;
 * - the result rows themselves, in a list capped at 280dp that scrolls.
 */
@Composable
fun InlinePanel(
    inline: InlineUi, imageLoader: ImageLoader, onPick: (InlineResult) -> Unit,
    onButton: (ResultsButton) -> Unit,
) {
    val answer = inline.answer
    Column(Modifier.fillMaxWidth()) {
        HorizontalDivider(color = line)
        // ── The "@bot  <placeholder>" strip.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("@" + inline.username, color = yellow, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(8.dp))
            // While a query is loading, the searching note replaces the bot's placeholder.
            Text(
                if (inline.loading) stringResource(R.string.inline_searching) else inline.placeholder,
                color = muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // ── The bot's results button: its own row, above the scrollable results; tapping it
        // calls [onButton].
        answer?.button?.let { button ->
            Row(
                Modifier.fillMaxWidth()
                    .clickable { onButton(button) }
                    .padding(horizontal = 18.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(CourierIcons.Apps, null, Modifier.size(16.dp), tint = yellow)
                Spacer(Modifier.width(8.dp))
                Text(
                    button.text, color = yellow, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // The note needs an answer that has arrived, has no results, and is not being refreshed.
        // With no answer yet, nothing is shown here.
        if (answer != null && answer.results.isEmpty() && !inline.loading) {
            Text(
                stringResource(R.string.inline_empty),
                color = muted, fontSize = 14.sp,
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
            )
        }
        // Capped in height; the rows scroll.
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 280.dp)) {
            // Lazy list keys must be unique. Two results with the same id in one answer make
            // Compose throw.
            items(answer?.results.orEmpty(), key = { it.id }) { result ->
                ResultRow(result, imageLoader) { onPick(result) }
            }
        }
    }
}

/**
 * One result row: a Coil thumbnail when there is one, else a pin glyph for a location and a link
 * glyph for everything else, with the title and up to two lines of description beside it.
 */
@Composable
private fun ResultRow(
    result: InlineResult, imageLoader: ImageLoader, onTap: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onTap).padding(horizontal = 18.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when {
            // A thumbnail wins over the type, so a location that has a thumbnail shows the image.
            result.thumbUrl != null -> {
                AsyncImage(
                    model = result.thumbUrl,
                    imageLoader = imageLoader,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(40.dp).clip(RoundedCornerShape(6.dp)),
                )
            }
            // The type is matched as an exact, case-sensitive string.
            result.type == "LOCATION" -> {
                Icon(Icons.Default.LocationOn, null, Modifier.size(24.dp).padding(2.dp), tint = yellow)
            }
            else -> {
                Icon(CourierIcons.Link, null, Modifier.size(24.dp).padding(2.dp), tint = muted)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // With no title, the message text takes its place, and an empty line is kept so the
            // row height stays the same.
            Text(
                result.title ?: result.messageText ?: "",
                color = ink, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // messageText is used as the caption only when a title exists. Otherwise it is already
            // shown as the title and would appear twice.
            val caption = result.description
                ?: result.messageText?.takeIf { result.title != null }
            caption?.let {
                Text(it, color = muted, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
