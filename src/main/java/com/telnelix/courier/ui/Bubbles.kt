/*
 * Draws the rows of a chat thread: DayPill for a date, GiftLine for a gift, and MessageBubble for
 * other messages, with VoiceNote inside it for voice notes. MessageBubble picks its body by the
 * first matching case of the message's state and kind. It then adds embeds, bot buttons, and a
 * footer of forward, edited, time and ticks, with a reactions row below the bubble. All actions
 * leave through the callbacks and BotActions. Media URLs come from LocalMediaUrl, so the enclosing
 * chat must provide it for sealed media to load.
 */
package com.telnelix.courier.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Forward
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import coil.compose.AsyncImage
import com.telnelix.courier.R
import com.telnelix.courier.data.Message
import com.telnelix.courier.data.Room
import com.telnelix.courier.data.Tick

/** The corner radius of a bubble and the size of its tail. */
val RADIUS = 16.dp
/**
 * Bubble padding adds TAIL on the side of the tail, and the reactions row is inset by TAIL on both
 * sides.
 */
val TAIL = 8.dp

/** The URL of a media id as this chat reads it (sealed media carry their keys); provided by the chat. */
val LocalMediaUrl = staticCompositionLocalOf<(String) -> String> { { it } }

/** Gifts of the catalogue by id: the emoji drawn and the name. Unknown ids draw a plain gift. */
private val GIFTS = mapOf(
    "rose" to ("\uD83C\uDF39" to R.string.gift_rose),
    "heart" to ("\u2764\uFE0F" to R.string.gift_heart),
    "party" to ("\uD83C\uDF89" to R.string.gift_party),
    "rocket" to ("\uD83D\uDE80" to R.string.gift_rocket),
    "crown" to ("\uD83D\uDC51" to R.string.gift_crown),
    "lion" to ("\uD83E\uDD81" to R.string.gift_lion),
)

/**
 * A null or unknown id falls back to the default gift glyph.
 */
fun giftEmoji(id: String?): String = GIFTS[id]?.first ?: "\uD83C\uDF81"

/**
 * This is the same lookup as giftEmoji; unknown ids get the gift_unknown string.
 */
@Composable
fun giftName(id: String?): String = stringResource(GIFTS[id]?.second ?: R.string.gift_unknown)

/** The day a run of messages starts, centred above it. */
@Composable
fun DayPill(label: String) {
    // The box spans the full width and centres its content, so the pill sits in the middle however
    // short the label is.
    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        Text(
            label,
            Modifier.clip(RoundedCornerShape(12.dp)).background(GlassFill).padding(horizontal = 12.dp, vertical = 4.dp),
            color = muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        )
    }
}

/** The line a gift leaves in the thread, shown to both sides; the gift's id is the message text. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun GiftLine(message: Message, mine: Boolean, from: String, onLongPress: () -> Unit) {
    // combinedClickable needs an onClick; the empty one leaves a long press as the only gesture.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onLongClick = onLongPress, onClick = {})
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(giftEmoji(message.text), fontSize = 30.sp)
        Spacer(Modifier.width(8.dp))
        Column {
            Text(
                stringResource(if (mine) R.string.gift_sent else R.string.gift_received),
                color = yellow, fontSize = 14.sp, fontWeight = FontWeight.Bold,
            )
            // A received gift line reads the gift name, a middle dot, then the from text; one's
            // own gift shows only the name.
            Text(
                if (mine) giftName(message.text) else "${giftName(message.text)} · $from",
                color = muted, fontSize = 12.sp,
            )
        }
        Spacer(Modifier.width(8.dp))
        Text(clockTime(message.createdAt), color = muted, fontSize = 11.sp)
    }
}

/** Who wrote a message, with the marks the room knows of them and their level. */
internal fun authorOf(message: Message, room: Room?, levels: Map<String, Int>): Author {
    // The marks come from the room's member entry for the sender. With no room, or no member with
    // that id, verified, support and bot are all false.
    val member = room?.members?.firstOrNull { it.id == message.sender.id }
    // dispatch is taken from the message itself, not from the member list, and level is null for a
    // sender missing from levels.
    return Author(
        name = message.sender.name,
        verified = member?.verified == true,
        support = member?.support == true,
        dispatch = message.fromDispatch,
        bot = member?.bot == true,
        level = levels[message.sender.id],
    )
}

/** Whether a message can be carried to another room: one this phone can read, of a kind that can be sent. */
internal fun canForward(message: Message): Boolean =
    !message.locked && message.kind in setOf("TEXT", "IMAGE", "VOICE", "LOCATION")

/**
 * One message in its bubble: the author of a group run, what it carries by kind, a bot's cards and
 * buttons, the time with its ticks, and the reactions under it. A long press acts on it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Suppress("LongParameterList", "LongMethod")
@Composable
fun MessageBubble(
    message: Message,
    mine: Boolean,
    author: Author?,
    tick: Tick?,
    tail: Boolean,
    selfId: String,
    playback: Playback,
    imageLoader: ImageLoader,
    onToggleVoice: (Message) -> Unit,
    onDelete: () -> Unit,
    onOpenImage: (String) -> Unit,
    onShare: (String, String) -> Unit,
    onCall: (() -> Unit)?,
    actions: BotActions,
    onLongPress: () -> Unit,
    onForward: (() -> Unit)?,
    onReact: (String) -> Unit,
    onMoreEmoji: () -> Unit,
) {
    val context = LocalContext.current
    val mediaUrl = LocalMediaUrl.current
    val color = if (mine) mineInk else ink
    // The outer column spans the row so that alignment can push one's own messages to the end and
    // others to the start. A bubble with a tail gets 3dp of vertical space instead of 1dp.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = if (tail) 3.dp else 1.dp),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
    ) {
        // The bubble is capped at 300dp wide, and the tail side gets TAIL extra padding: one's own
        // bubble pads 12dp at the start and 20dp at the end.
        Column(
            Modifier
                .widthIn(max = 300.dp)
                .clip(BubbleShape(mine, tail))
                .background(if (mine) yellow.copy(alpha = 0.16f) else Bubble)
                .combinedClickable(onLongClick = onLongPress, onClick = {})
                .padding(
                    start = if (mine) 12.dp else 12.dp + TAIL, end = if (mine) 12.dp + TAIL else 12.dp,
                    top = 8.dp, bottom = 6.dp,
                ),
        ) {
            // When an author is passed, the name line is drawn; dispatch messages show the
            // dispatch label instead of the sender's name.
            author?.let { a ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    NameLine(
                        if (a.dispatch) stringResource(R.string.dispatch) else a.name, a.verified, a.support,
                        modifier = Modifier.weight(1f, fill = false), color = yellow, fontSize = 13.sp, bot = a.bot,
                    )
                    LevelTag(a.level, Modifier.padding(start = 6.dp))
                }
            }
            val extras = message.extras
            // Extras may be null, and each decoration below checks its own field.
            if (extras?.forwarded == true) {
                Text(stringResource(R.string.forwarded), color = muted, fontSize = 12.sp, fontStyle = FontStyle.Italic)
            }
            extras?.viaBot?.let { ViaBotLabel(it.username) }
            when {
                // The first matching branch wins, so a locked message shows only the locked notice
                // and delete, whatever its kind.
                message.locked -> {
                    Text(stringResource(R.string.locked_message), color = muted, fontSize = 14.sp, fontStyle = FontStyle.Italic)
                    Text(
                        stringResource(R.string.delete), color = yellow, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clickable(onClick = onDelete).padding(vertical = 4.dp),
                    )
                }
                // An image without mediaId falls through to the text branch, as do a location
                // missing a coordinate and a poll without its data.
                message.kind == "IMAGE" && message.mediaId != null -> {
                    // The URL is resolved through LocalMediaUrl, and the same string is the key
                    // for the disk cache lookup when sharing.
                    val url = mediaUrl(message.mediaId)
                    AsyncImage(
                        model = url,
                        contentDescription = stringResource(R.string.preview_photo),
                        imageLoader = imageLoader,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.size(240.dp).clip(RoundedCornerShape(10.dp))
                            .clickable { onOpenImage(message.mediaId) },
                    )
                    // The picture as shown is the one in the image cache.
                    Icon(
                        Icons.Default.Share, null,
                        tint = muted,
                        modifier = Modifier.padding(top = 4.dp).size(18.dp).clickable {
                            // If the image is not in the disk cache, openSnapshot gives null and
                            // the tap does nothing. The snapshot is closed as soon as onShare
                            // returns, and the type passed is always image/jpeg.
                            imageLoader.diskCache?.openSnapshot(url)?.use { onShare(it.data.toString(), "image/jpeg") }
                        },
                    )
                }
                // VOICE needs no mediaId check here, because VoiceNote copes with a null one.
                message.kind == "VOICE" -> VoiceNote(message, playback, onToggleVoice)
                // Both coordinates must be present; a tap hands them to openMap.
                message.kind == "LOCATION" && message.lat != null && message.lng != null -> {
                    Row(
                        Modifier.clickable { openMap(context, message.lat, message.lng) }.padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Default.LocationOn, null, tint = yellow, modifier = Modifier.size(28.dp))
                        Spacer(Modifier.width(8.dp))
                        Column {
                            Text(stringResource(R.string.preview_location), color = color, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            Text(stringResource(R.string.open_map), color = yellow, fontSize = 13.sp)
                        }
                    }
                }
                message.kind == "POLL" && message.poll != null -> PollView(message, message.poll, actions.poll)
                // Any outcome other than MISSED, NO_ANSWER or GROUP, including null text, is
                // labelled answered.
                message.kind == "CALL" -> {
                    // The outcome of the call is the message text, its length the duration.
                    val label = when (message.text) {
                        "MISSED" -> R.string.call_entry_missed
                        "NO_ANSWER" -> R.string.call_entry_no_answer
                        "GROUP" -> R.string.call_entry_group
                        else -> R.string.call_entry_answered
                    }
                    // The row is clickable only when onCall is given.
                    Row(
                        Modifier.clickable(enabled = onCall != null) { onCall?.invoke() }.padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Default.Call, stringResource(R.string.call), tint = yellow, modifier = Modifier.size(22.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(stringResource(label), color = color, fontSize = 15.sp)
                        // The duration appears only when the message carries durationMs.
                        message.durationMs?.let { Text("  " + duration(it), color = muted, fontSize = 13.sp) }
                    }
                }
                else -> message.text?.let { text ->
                    RichText(text, extras?.entities, color, onLink = actions.onLink, onCommand = actions.onCommand)
                    // Only the first link in the text gets a preview card, drawn below the text; a
                    // message with null text draws no body at all.
                    LinkPreviews.firstLink(text)?.let { link ->
                        Spacer(Modifier.size(6.dp))
                        LinkCard(link, actions.onLink)
                    }
                }
            }
            // Embeds, bot buttons and the web-app label follow the body for every kind, locked
            // messages included.
            extras?.embeds?.forEach { EmbedView(it, imageLoader, mediaUrl, actions.onLink, onOpenImage) }
            // An empty button list draws nothing, the same as no list.
            extras?.buttons?.takeIf { it.isNotEmpty() }?.let { rows ->
                InlineButtons(rows, actions.pending) { actions.onButton(message, it) }
            }
            if (extras?.webAppData != null) WebAppDataLabel()
            // The footer sits at the end edge of the bubble, whichever side the bubble is on.
            Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                // A null onForward hides the forward icon.
                onForward?.let {
                    Icon(
                        Icons.AutoMirrored.Filled.Forward, stringResource(R.string.forward), tint = muted,
                        modifier = Modifier.size(16.dp).clickable(onClick = it),
                    )
                    Spacer(Modifier.width(6.dp))
                }
                if (message.editedAt != null) {
                    Text(stringResource(R.string.edited) + " ", color = muted, fontSize = 11.sp)
                }
                Text(clockTime(message.createdAt), color = muted, fontSize = 11.sp)
                // A null tick draws no ticks.
                tick?.let {
                    Spacer(Modifier.width(3.dp))
                    Ticks(it)
                }
            }
        }
        // Reactions sit under the bubble, outside its clip, inset by TAIL so they line up with the
        // body.
        if (message.reactions.isNotEmpty()) {
            Row(
                Modifier.padding(top = 3.dp, start = TAIL, end = TAIL),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // One chip per emoji, tinted when one of its reactions is mine; a tap toggles mine.
                message.reactions.groupBy { it.emoji }.forEach { (emoji, all) ->
                    val own = all.any { it.type == "COURIER" && it.id == selfId }
                    // groupBy keeps first-seen order: reactions a by someone, b by me and a by me
                    // give the chips "a 2" then "b 1", both tinted. Only a COURIER reaction whose
                    // id equals selfId counts as mine.
                    Text(
                        "$emoji ${all.size}",
                        Modifier.clip(RoundedCornerShape(12.dp))
                            .background(if (own) yellow.copy(alpha = 0.3f) else field)
                            .clickable { onReact(emoji) }
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                        color = ink, fontSize = 13.sp,
                    )
                }
                // The trailing + chip asks for the full emoji choice through onMoreEmoji.
                Text(
                    "+",
                    Modifier.clip(CircleShape).background(field).clickable(onClick = onMoreEmoji)
                        .padding(horizontal = 9.dp, vertical = 3.dp),
                    color = muted, fontSize = 13.sp,
                )
            }
        }
    }
}

/** A voice note: play or pause, its waveform filling as it plays, and the time. */
@Composable
private fun VoiceNote(message: Message, playback: Playback, onToggleVoice: (Message) -> Unit) {
    // Without a mediaId a note can never match the current playback, so it always shows as stopped
    // with zero progress.
    val id = message.mediaId
    val current = id != null && playback.mediaId == id
    val playing = current && playback.playing
    // Progress is position over length: 3000ms of 12000ms gives 0.25, and a zero length gives 0
    // instead of dividing by zero.
    val progress = if (current && playback.durationMs > 0) playback.positionMs / playback.durationMs.toFloat() else 0f
    Row(Modifier.width(230.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(40.dp).clip(CircleShape).background(yellow).clickable { onToggleVoice(message) },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (playing) Icons.Default.Pause else Icons.Default.PlayArrow,
                stringResource(R.string.preview_voice), tint = onYellow,
            )
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // The wave gets mediaId as its id, or the message id when mediaId is null.
            VoiceWave(rememberWaveform(message), id ?: message.id, progress, yellow, muted.copy(alpha = 0.5f))
            // While this note plays, the time counts up; otherwise it is the note's length.
            Text(
                duration(if (current) playback.positionMs.toLong() else message.durationMs ?: 0L),
                color = muted, fontSize = 12.sp,
            )
        }
    }
}
