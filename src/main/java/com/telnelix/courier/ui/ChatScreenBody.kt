/*
 * Builds the chat screen's column from state holders owned by the caller, which it reads through
 * delegated properties and writes back from callbacks so the caller's dialogs and sheets react.
 * Room, messages, pins, bots and flags come from the ChatUi value; a bot room is detected from the
 * room kind and its profile looked up in ui.bots. One LazyListState is shared by the reversed
 * message list, the older-page trigger, the pin jump and the back-to-newest button. The composer
 * area below shows either a bot start bar or the composer with its inline, mini-app and keyboard
 * extras.
 */
package com.telnelix.courier.ui

import android.content.Context

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.telnelix.courier.CourierGraph
import com.telnelix.courier.R
import com.telnelix.courier.call.CallTarget
import com.telnelix.courier.data.Message
import com.telnelix.courier.data.Typist
import com.telnelix.courier.live.Notifier

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The screen body: top bar, the selection bar, the messages list (or its
// gone/loading/empty/failed notices), and the composer pinned under it.
@Suppress("LongParameterList", "LongMethod")
@Composable
internal fun ChatScreenBody(
    shakeOffset: Animatable<Float, AnimationVector1D>,
    selfId: String,
    model: ChatViewModel,
    liveTyping: Typist?,
    onBack: () -> Unit,
    graph: CourierGraph,
    context: Context,
    scope: CoroutineScope,
    uiState: State<ChatUi>,
    selectedState: MutableState<Set<String>>,
    deletingState: MutableState<Set<String>>,
    onlineState: State<Set<String>>,
    onCall: (CallTarget) -> Unit,
    profileOpenState: MutableState<Boolean>,
    pinIndexState: MutableState<Int>,
    levelsState: State<Map<String, Int>>,
    playbackState: State<Playback>,
    actingState: MutableState<Message?>,
    forwardingState: MutableState<Message?>,
    photoState: MutableState<String?>,
    moreEmojiState: MutableState<Message?>,
    launchers: Launchers,
    roomId: String,
    pollOpenState: MutableState<Boolean>,
    giftOpenState: MutableState<Boolean>,
) {
    // Delegating with by means reads subscribe this composable to recomposition, and assignments
    // such as selected = emptySet() write straight into the caller's MutableState.
    val ui by uiState
    var selected by selectedState
    var deleting by deletingState
    val online by onlineState
    var profileOpen by profileOpenState
    var pinIndex by pinIndexState
    val levels by levelsState
    val playback by playbackState
    var acting by actingState
    var forwarding by forwardingState
    var photo by photoState
    var moreEmoji by moreEmojiState
    var pollOpen by pollOpenState
    var giftOpen by giftOpenState
    // statusBarsPadding keeps the top bar out from under the status bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .backdrop()
            .shaking(shakeOffset)
            .statusBarsPadding(),
    ) {
        val room = ui.room
        // peer is resolved only for rooms of kind BOT, so bot is null when there is no room, the
        // room is not a bot room, or ui.bots has no entry for the peer's id.
        val peer = room.takeIf { it?.kind == "BOT" }?.peer(selfId)
        val bot = peer?.let { ui.bots[it.id] }
        // Slash-command choices from the room's bots, recomputed when they change.
        val commands = remember(ui.bots) { commandChoices(ui.bots.values) }
        // Taps on bot commands inside messages; absent when the room has no bots.
        val sendCommand = if (ui.bots.isEmpty()) null else model::sendText
        // Keeps the order of ui.messages, not the order of selection; selected ids with no loaded
        // message are dropped, so the bar's count only covers loaded messages.
        val picked = ui.messages.filter { it.id in selected }
        // Non-null only when every picked message is plain text, so copying
        // never mixes in other kinds.
        val copyable = picked.takeIf { ms ->
            ms.all { m -> m.kind == "TEXT" && !m.locked && m.text != null }
        }
        // The selection bar replaces the top bar whenever at least one loaded message is picked.
        if (picked.isNotEmpty()) {
            SelectionBar(
                count = picked.size,
                onClose = { selected = emptySet() },
                onExtra = copyable?.let { ms ->
                    {
                        // copyable already guarantees non-null text, so the fallback never adds
                        // a blank line.
                        copyText(context, ms.joinToString("\n") { m -> m.text ?: "" })
                        // The selection is cleared after copying, which swaps the top bar back in.
                        selected = emptySet()
                    }
                },
                onDelete = { deleting = picked.map { m -> m.id }.toSet() },
            )
        } else {
            // In DIRECT rooms typing is an empty string rather than the typist's name, and it is
            // null when nobody is typing; onCall is null when the room yields no call target.
            TopBar(
                room = room,
                selfId = selfId,
                title = room?.let { roomTitle(context, it, selfId) } ?: "",
                presence = room?.let { subtitle(context, it, selfId, online) } ?: "",
                typing = liveTyping?.let { if (room?.kind != "DIRECT") it.name else "" },
                peerOnline = room?.peer(selfId)?.id in online,
                onBack = onBack,
                onCall = room?.callTargetOf(selfId)?.let { t -> { onCall(t) } },
                botBadge = if (bot != null) {
                    { BotAvatarContent(bot, model, graph) }
                } else {
                    // Non-bot rooms pass no badge, and onBotInfo below is null for them too.
                    null
                },
                onBotInfo = bot?.let { { profileOpen = true } },
            )
        }
        HorizontalDivider(color = line)
        // The bot profile dialog, opened from the top bar.
        bot?.takeIf { profileOpen }?.let { b ->
            BotProfileDialog(
                profile = b,
                photoUrl = model.botPhotoUrl(b),
                imageLoader = graph.imageLoader,
                onCommand = { text ->
                    profileOpen = false
                    model.sendText(text)
                },
                onClose = { profileOpen = false },
            )
        }
        // The same state drives scrolling, the nearTop check and the away check, so all of them
        // count the typing slot as item 0 when it is present.
        val listState = rememberLazyListState()
        // Newest first, so index 0 sits at the bottom of the reversed list.
        val newestFirst = remember(ui.messages) { ui.messages.asReversed() }
        // True once the oldest loaded messages are within five items of view; never before the
        // list is laid out, when nothing is in view.
        val nearTop by remember {
            derivedStateOf {
                // Worked example: with 40 items and the last visible index at 35, 35 >= 40 - 5
                // holds, so nearTop turns true. Under reverseLayout the higher indices are the
                // older messages at the top.
                listState.layoutInfo.totalItemsCount > 0 &&
                    (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) >=
                    listState.layoutInfo.totalItemsCount - 5
            }
        }
        // Keying on messages.size as well reruns the effect after each page arrives, so loading
        // continues while the view stays near the top even though nearTop itself does not change.
        LaunchedEffect(nearTop, ui.messages.size) {
            if (nearTop) model.loadOlder()
        }
        // Follow the newest message when it changes.
        LaunchedEffect(ui.messages.lastOrNull()?.id) {
            // Keyed on the newest message's id, so prepending older pages does not scroll, while a
            // new or removed newest message does.
            listState.scrollToItem(0)
        }
        val pins = ui.pins.pins
        if (pins.isNotEmpty() && selected.isEmpty()) {
            // Keeps a stored index valid after pins shrink; for example, pinIndex 4 with 3 pins
            // gives 2. pins is non-empty here, so lastIndex is at least 0.
            val index = pinIndex.coerceIn(0, pins.lastIndex)
            PinnedBar(
                pins = pins,
                index = index,
                preview = { msg -> Notifier.preview(context, msg) },
                canPin = ui.pins.canPin,
                onTap = {
                    // Scroll to the shown pin, then step on to the next one.
                    val at = newestFirst.indexOfFirst { it.id == pins[index].message.id }
                    if (at >= 0) scope.launch {
                        // The typing slot occupies item 0, which shifts every message row by one;
                        // a pin at newestFirst index 3 is list item 4 while someone is typing.
                        listState.animateScrollToItem(if (liveTyping != null) at + 1 else at)
                    }
                    pinIndex = (index + 1) % pins.size
                },
                onUnpin = { model.extras.setPinned(pins[index].message, pinned = false) },
            )
        }
        // Rebuilt only when room or selfId change. A voter is named by the matching room member's
        // displayName, otherwise by the dispatch string if its type is ADMIN, otherwise "?".
        val pollActions = remember(room, selfId) {
            PollActions(
                model.extras::vote,
                { it.isMine(selfId) },
                { model.extras.closePoll(it) },
                { voter ->
                    room?.members?.firstOrNull { it.id == voter.id }?.displayName
                        ?: if (voter.type == "ADMIN") context.getString(R.string.dispatch) else "?"
                },
            )
        }
        // weight(1f) gives the list area all the height left between the bars above and the
        // composer below.
        Box(Modifier.weight(1f)) {
            // Branch order matters: gone wins over everything, and the loading and failure notices
            // apply only while no messages are loaded, so a failed refresh still shows the
            // existing list.
            when {
                ui.gone -> Notice(stringResource(R.string.room_gone))
                ui.loading && ui.messages.isEmpty() -> Notice(stringResource(R.string.loading))
                ui.loadFailed && ui.messages.isEmpty() ->
                    Notice(stringResource(R.string.messages_failed), stringResource(R.string.retry)) {
                        model.load()
                    }
                // A typist keeps the list visible even with no messages, so the intro and the
                // empty notice only appear when nobody is typing.
                ui.messages.isEmpty() && liveTyping == null && bot != null ->
                    BotIntro(bot, model.botPhotoUrl(bot), graph.imageLoader)
                ui.messages.isEmpty() && liveTyping == null -> Notice(stringResource(R.string.no_messages))
                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        reverseLayout = true,
                    ) {
                        // Emitted before the messages so it becomes index 0 and sits at the very
                        // bottom of the reversed list.
                        if (liveTyping != null) {
                            item(key = "typing") { TypingSlot(room, context, liveTyping) }
                        }
                        // Keys by message id so rows keep their identity and state when older
                        // pages are prepended.
                        itemsIndexed(newestFirst, key = { _, m -> m.id }) { index, message ->
                            MessageRow(
                                message = message,
                                index = index,
                                newestFirst = newestFirst,
                                selfId = selfId,
                                selected = selected,
                                onSelected = { selected = it },
                                context = context,
                                room = room,
                                graph = graph,
                                model = model,
                                onCommand = sendCommand,
                                pollActions = pollActions,
                                onAct = { acting = it },
                                onForward = { forwarding = it },
                                levels = levels,
                                playback = playback,
                                onCall = onCall,
                                ui = ui,
                                onPhoto = { photo = it },
                                onMoreEmoji = { moreEmoji = it },
                            )
                        }
                    }
                }
            }
            // Shown once the list is scrolled more than two items up from the
            // newest; a tap returns there.
            val away = remember { derivedStateOf { listState.firstVisibleItemIndex > 2 } }.value
            // derivedStateOf limits recomposition to threshold crossings; the button shows from
            // firstVisibleItemIndex 3 upward.
            if (away) {
                ToBottomButton(
                    0,
                    onClick = { scope.launch { listState.scrollToItem(0) } },
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 14.dp, bottom = 10.dp),
                )
            }
        }
        // The chat composer, lifted above the navigation bar and the keyboard.
        Column(Modifier.navigationBarsPadding().imePadding()) {
            // A bot room with no messages yet offers a start button instead.
            if (bot != null && ui.messages.isEmpty() && !ui.loading &&
                !ui.loadFailed && room != null && room.canWrite
            ) {
                // The start bar replaces the whole composer only for a writable bot room that has
                // finished loading without failure and has no messages.
                StartBar(onStart = model::startBot)
            } else {
                // Recomputed whenever the message list changes, so the reply keyboard follows the
                // latest holder that botKeyboardHolder picks.
                val keyboardHolder = remember(ui.messages) { botKeyboardHolder(ui.messages) }
                val reply = keyboardHolder?.extras?.keyboard
                val inline = ui.inline
                // Inline results take precedence; the mini-app row shows only when there are none
                // and the bot has a menu button.
                if (inline != null) InlinePanel(
                    inline = inline,
                    imageLoader = graph.imageLoader,
                    onPick = model.extras::pickResult,
                    onButton = model.extras::pressResultsButton,
                )
                else bot?.let { b ->
                    b.menuButton?.let {
                        MiniAppRow(it.text) { model.extras.openMenuApp(b) }
                    }
                }
                // writable needs a room with canWrite true that is not gone. Poll, gift and buzz
                // callbacks stay null unless the room takes polls, is not a bot room, or is DIRECT
                // or DISPATCH, respectively.
                Composer(
                    writable = room?.canWrite == true && !ui.gone,
                    sending = ui.sending,
                    recordingSince = ui.recordingSince,
                    onTyping = { graph.store.announceTyping(roomId) },
                    onSendText = model::sendText,
                    onCamera = launchers.camera,
                    onGallery = launchers.gallery,
                    onLocation = launchers.location,
                    onStartVoice = launchers.voice,
                    onFinishVoice = model::finishRecording,
                    commands = commands,
                    botKeyboard = reply,
                    onBotKey = { rb ->
                        if (rb.webApp != null) {
                            // A web-app key is ignored when no keyboard holder is found; location
                            // keys open the location launcher, and every other key sends its text
                            // as a message.
                            if (keyboardHolder != null) model.extras.openKeyboardApp(keyboardHolder, rb)
                        } else if (rb.location) {
                            launchers.location()
                        } else {
                            model.sendText(rb.text)
                        }
                    },
                    onPoll = if (room != null && room.takesPolls()) ({ pollOpen = true }) else null,
                    onGift = if (room != null && room.kind != "BOT") ({ giftOpen = true }) else null,
                    onDraft = model.extras::onDraft,
                    draftRequest = ui.draftRequest,
                    onDraftApplied = model.extras::draftApplied,
                    onBuzz = room.takeIf { it?.kind == "DIRECT" || it?.kind == "DISPATCH" }
                        ?.let { { model.buzz() } },
                )
            }
        }
    }
}
