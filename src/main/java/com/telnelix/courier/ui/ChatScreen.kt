/*
 * Builds one conversation in Compose. ChatScreen creates a ChatViewModel for the room, collects
 * the store and rewards flows, and registers activity-result launchers; it then passes everything
 * down to ChatScreenBody as mutable state holders. Each dialog follows one pattern: the body sets
 * a holder (for example acting to a held-down message), ChatScreen sees it non-null on
 * recomposition and shows the dialog, and the dialog's callbacks set it back to empty or null.
 * One-shot view-model values (note, error, link, alert, gift shown) are shown and then
 * acknowledged to the model so they don't repeat. The rest is the header, the jump-to-bottom
 * button, the private dialogs and a helper that finds the bot keyboard in force.
 */
package com.telnelix.courier.ui

import android.Manifest
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.core.content.FileProvider
import androidx.emoji2.emojipicker.EmojiPickerView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telnelix.courier.CourierGraph
import com.telnelix.courier.R
import com.telnelix.courier.call.CallTarget
import com.telnelix.courier.data.Gift
import com.telnelix.courier.data.Message
import com.telnelix.courier.data.Room
import com.telnelix.courier.data.Wallet
import java.io.File
import kotlinx.coroutines.delay

/** How often the voice player's position is read while a note plays. */
private const val TICK_MS = 200L

/** The reactions offered first when acting on a message. */
private val QUICK_REACTIONS = listOf("\uD83D\uDC4D", "\u2764\uFE0F", "\uD83D\uDE02", "\uD83D\uDE2E", "\uD83D\uDE22", "\uD83D\uDE4F")

/**
 * One conversation: its view model, the pickers it launches, and every dialog and sheet it opens
 * over [ChatScreenBody].
 */
@Suppress("LongMethod")
@Composable
fun ChatScreen(
    graph: CourierGraph,
    roomId: String,
    me: String,
    onBack: () -> Unit,
    onPlaceCall: (CallTarget) -> Unit,
) {
    val context = LocalContext.current
    // Keyed by roomId, so every room gets its own model; the factory runs only when no model
    // exists yet for that key.
    val model: ChatViewModel = viewModel(key = roomId) { ChatViewModel(graph, roomId, context) }
    // The State itself is passed down as well, so ChatScreenBody reads it where it is used, while
    // ui serves the dialogs below.
    val uiState = model.ui.collectAsState()
    val ui by uiState
    // The map is keyed by room id and read as typing[roomId] for the body.
    val typing by graph.store.typing.collectAsState()
    val onlineState = graph.store.online.collectAsState()
    val levelsState = graph.rewards.levels.collectAsState()
    val playbackState = model.player.state.collectAsState()
    val rooms by graph.store.rooms.collectAsState()
    val wallet by graph.rewards.wallet.collectAsState()
    val scope = rememberCoroutineScope()

    // Keyed by roomId, so all these dialog and selection holders start empty again when the room
    // changes; selected and deleting hold message ids.
    val selected = remember(roomId) { mutableStateOf(emptySet<String>()) }
    val deleting = remember(roomId) { mutableStateOf(emptySet<String>()) }
    val profileOpen = remember(roomId) { mutableStateOf(false) }
    val pinIndex = remember(roomId) { mutableStateOf(0) }
    val acting = remember(roomId) { mutableStateOf<Message?>(null) }
    val forwarding = remember(roomId) { mutableStateOf<Message?>(null) }
    val photo = remember(roomId) { mutableStateOf<String?>(null) }
    val moreEmoji = remember(roomId) { mutableStateOf<Message?>(null) }
    val pollOpen = remember(roomId) { mutableStateOf(false) }
    val giftOpen = remember(roomId) { mutableStateOf(false) }

    // A buzz shakes the screen; the counter only grows, so every buzz replays it from rest.
    val shakeOffset = remember { Animatable(0f) }
    // The shake's reach in pixels for this screen; at density 2.5 this is 35 px.
    val reach = with(LocalDensity.current) { 14.dp.toPx() }
    // The counter starts at 0, and 0 is skipped, so opening the chat doesn't shake it.
    LaunchedEffect(ui.shake) { if (ui.shake > 0) shake(shakeOffset, reach) }

    // The levels of everyone who wrote here, each asked for once.
    LaunchedEffect(ui.messages) { graph.rewards.want(ui.messages.map { it.sender.id }.toSet()) }

    // The player reports its position only when asked, so it is asked while a note plays.
    val playing = playbackState.value.playing
    // The effect is keyed by playing, and the loop reads the value captured at launch, so the loop
    // ends only when a change of playing cancels the effect.
    LaunchedEffect(playing) {
        while (playing) {
            // At 200 ms this is five position reads a second.
            model.player.tick()
            delay(TICK_MS)
        }
    }

    // On screen while resumed: notifications for this room are held back and it is marked read.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed by lifecycle and model, so when the room changes the old observer goes and a new one
    // is added. The effect's result is built by PresenceDisposable from the same three values.
    DisposableEffect(lifecycle, model) {
        // A newly added observer is sent the events up to the current state, so a screen that is
        // already resumed reports ON_RESUME at once.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) model.onScreen(true)
            if (event == Lifecycle.Event.ON_PAUSE) model.onScreen(false)
        }
        lifecycle.addObserver(observer)
        PresenceDisposable(lifecycle, observer, model)
    }

    // The camera writes into a file of the cache, shared with it through the file provider.
    var shot by rememberSaveable { mutableStateOf<Uri?>(null) }
    // The target is kept in saveable state so it survives activity recreation while the camera app
    // is open; a cancelled shot (taken false) sends nothing.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        shot?.takeIf { taken }?.let(model::sendPhoto)
    }
    // Every shot gets its own timestamped file, and mkdirs makes sure the photos directory exists.
    // The authority matches the one sharePath uses.
    val takePhoto = {
        val file = File(File(context.cacheDir, "photos").apply { mkdirs() }, "shot-${System.currentTimeMillis()}.jpg")
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        shot = uri
        camera.launch(uri)
    }
    // A grant goes straight on to take the photo, so the user doesn't tap twice.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) takePhoto()
    }
    // The uri is null when the user backs out of the picker.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let(model::sendPhoto)
    }
    // Unlike the camera, a refusal here is explained with a toast.
    val whereabouts = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) model.sendLocation()
        else Toast.makeText(context, R.string.location_permission, Toast.LENGTH_LONG).show()
    }
    // A voice note is held down while recording, so a grant arriving later starts nothing: the
    // next hold records.
    val microphone = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) Toast.makeText(context, R.string.mic_permission, Toast.LENGTH_LONG).show()
    }
    // Each action checks has(...) first: if true it runs the action directly, otherwise it
    // requests the permission and that launcher's callback continues.
    val launchers = Launchers(
        camera = {
            if (has(context, Manifest.permission.CAMERA)) takePhoto()
            else cameraPermission.launch(Manifest.permission.CAMERA)
        },
        gallery = {
            gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        },
        location = {
            if (has(context, Manifest.permission.ACCESS_FINE_LOCATION)) model.sendLocation()
            else whereabouts.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        },
        voice = {
            if (has(context, Manifest.permission.RECORD_AUDIO)) model.startRecording()
            else microphone.launch(Manifest.permission.RECORD_AUDIO)
        },
    )

    // Remembered per model, so the composition local keeps one function instance instead of
    // getting a new method reference on each recomposition.
    val mediaUrl = remember(model) { model::mediaUrl }
    // Descendants read waveforms and media URLs from these locals, so they need no parameters for
    // them.
    CompositionLocalProvider(LocalWaveforms provides model.waveforms, LocalMediaUrl provides mediaUrl) {
        ChatScreenBody(
            shakeOffset = shakeOffset,
            selfId = me,
            model = model,
            liveTyping = typing[roomId],
            onBack = onBack,
            graph = graph,
            context = context,
            scope = scope,
            uiState = uiState,
            selectedState = selected,
            deletingState = deleting,
            onlineState = onlineState,
            onCall = onPlaceCall,
            profileOpenState = profileOpen,
            pinIndexState = pinIndex,
            levelsState = levelsState,
            playbackState = playbackState,
            actingState = acting,
            forwardingState = forwarding,
            photoState = photo,
            moreEmojiState = moreEmoji,
            launchers = launchers,
            roomId = roomId,
            pollOpenState = pollOpen,
            giftOpenState = giftOpen,
        )
    }

    // A non-empty set of ids opens the delete dialog, either from one message's Delete action or
    // from a selection.
    deleting.value.takeIf { it.isNotEmpty() }?.let { ids ->
        // Moderators are those who manage the server the room belongs to.
        val server = ui.room?.server?.id
        // servers.value is read without collecting, so a change to the servers alone doesn't
        // recompose this dialog.
        val moderator = server != null && graph.store.servers.value.any { it.id == server && it.manages }
        // Only messages still in the list are checked. Deleting clears the selection as well;
        // dismissing clears only deleting, so the selection remains.
        DeleteDialog(
            count = ids.size,
            forEveryone = canDeleteForEveryone(ui.messages.filter { it.id in ids }, me, moderator),
            onDelete = { everyone ->
                model.delete(ids, everyone)
                deleting.value = emptySet()
                selected.value = emptySet()
            },
            onDismiss = { deleting.value = emptySet() },
        )
    }
    // A non-null url opens the viewer; closing it sets the url back to null.
    photo.value?.let { url -> PhotoViewer(url, graph.imageLoader) { photo.value = null } }
    // Set from the "add reaction" entry; picking or dismissing clears it.
    moreEmoji.value?.let { message ->
        EmojiDialog(
            onPick = { emoji ->
                model.react(message, emoji)
                moreEmoji.value = null
            },
            onDismiss = { moreEmoji.value = null },
        )
    }
    if (pollOpen.value) {
        // The dialog closes once the poll has been handed to the model.
        PollComposerDialog(
            onSend = { question, options, multiple, anonymous ->
                model.extras.sendPoll(question, options, multiple, anonymous)
                pollOpen.value = false
            },
            onDismiss = { pollOpen.value = false },
        )
    }
    // Every room in the store is offered, and picking one both forwards and closes the picker.
    forwarding.value?.let { message ->
        ForwardPicker(
            rooms = rooms,
            selfId = me,
            onPick = { target ->
                model.forward(message, target)
                forwarding.value = null
            },
            onDismiss = { forwarding.value = null },
        )
    }
    if (giftOpen.value) {
        // The balance and the catalogue are fetched afresh each time the sheet opens.
        LaunchedEffect(Unit) { graph.rewards.refresh() }
        // Picking a gift doesn't close the sheet; it closes when the shown gift is tapped away
        // below.
        GiftSheet(wallet, onPick = model::sendGift, onDismiss = { giftOpen.value = false })
    }
    ui.show?.let { gift ->
        GiftShown(gift, gift.isMine(me)) {
            // Acknowledges the shown gift and also closes the sheet it may have been sent from.
            model.showDone()
            giftOpen.value = false
        }
    }
    acting.value?.let { message ->
        val copyable = message.kind == "TEXT" && !message.locked && message.text != null
        // Read when the dialog is composed; it chooses between Pin and Unpin and decides which way
        // the toggle goes.
        val pinned = model.extras.isPinned(message)
        // Entries that don't apply become null through takeIf and are dropped by listOfNotNull.
        // The others keep this order: copy, select, forward, pin or unpin, delete.
        MessageActions(
            onReact = { model.react(message, it) },
            onMoreEmoji = { moreEmoji.value = message },
            entries = listOfNotNull<Pair<Int, () -> Unit>>(
                (R.string.copy to {
                    copyText(context, message.text.orEmpty())
                    Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show()
                }).takeIf { copyable },
                R.string.select to { selected.value = selected.value + message.id },
                (R.string.forward to { forwarding.value = message }).takeIf { canForward(message) },
                ((if (pinned) R.string.unpin else R.string.pin) to {
                    // Sets the opposite of the state read above.
                    model.extras.setPinned(message, pinned = !pinned)
                    // `to` gives the lambda no expected type, so this trailing Unit makes it () ->
                    // Unit whatever setPinned returns.
                    Unit
                }).takeIf { ui.pins.canPin },
                R.string.delete to { deleting.value = setOf(message.id) },
            ),
            onDismiss = { acting.value = null },
        )
    }
    ui.webApp?.let { app ->
        WebAppScreen(app, model.extras::closeWebApp, model.extras::sendWebAppData, model.extras::webAppSwitchInline, model::openLink)
    }
    // Both opening and dismissing call linkHandled, so ui.link is cleared either way.
    ui.link?.let { url ->
        LinkDialog(
            url,
            onOpen = {
                context.openWeb(url)
                model.linkHandled()
            },
            onDismiss = model::linkHandled,
        )
    }
    // The alert is acknowledged with the same call as a note.
    ui.alert?.let { BotAlert(it, model::botAnswerShown) }
    // Keyed by the note, so a new note shows once. After acknowledgement the key becomes null and
    // the effect returns early; the same text can show again after being cleared.
    LaunchedEffect(ui.note) {
        val note = ui.note ?: return@LaunchedEffect
        Toast.makeText(context, note, Toast.LENGTH_LONG).show()
        model.botAnswerShown()
    }
    // Same pattern as the note above, acknowledged with errorShown.
    LaunchedEffect(ui.error) {
        val error = ui.error ?: return@LaunchedEffect
        Toast.makeText(context, error, Toast.LENGTH_LONG).show()
        model.errorShown()
    }
}

/** Who a call from this room goes to; null where a room can't be called. */
fun Room.callTargetOf(selfId: String): CallTarget? = when (kind) {
    "DIRECT" -> peer(selfId)?.let { CallTarget.Courier(it.id, it.displayName, it.verified, it.support) }
    "DISPATCH" -> CallTarget.Dispatch
    "GROUP" -> CallTarget.Group(id, name.orEmpty())
    else -> null
}

/**
 * The message whose reply keyboard is in force: walking from the newest, the first that carries a
 * keyboard, unless a later one took the keyboard away.
 */
internal fun botKeyboardHolder(messages: List<Message>): Message? {
    // The list runs from oldest to newest, so it is read reversed; asReversed is a view, not a
    // copy. For [A with keyboard, B removing it, C plain] the walk skips C, meets B and returns
    // null; without B it returns A.
    for (message in messages.asReversed()) {
        // Messages without extras never affect the keyboard.
        val extras = message.extras ?: continue
        // Removal is checked first, so a message that both removes and carries a keyboard counts
        // as removal.
        if (extras.removeKeyboard) return null
        if (extras.keyboard != null) return message
    }
    // An empty list, or one where no message carries a keyboard, gives null.
    return null
}

/** The chat's header: back, the room's picture and name, presence or who is typing, and a call. */
@Suppress("LongParameterList")
@Composable
internal fun TopBar(
    room: Room?,
    selfId: String,
    title: String,
    presence: String,
    typing: String?,
    peerOnline: Boolean,
    onBack: () -> Unit,
    onCall: (() -> Unit)?,
    botBadge: (@Composable () -> Unit)?,
    onBotInfo: (() -> Unit)?,
) {
    // Used only for the verified and support flags on the name line; null when there is no room.
    val peer = room?.peer(selfId)
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) { Icon(CourierIcons.back, stringResource(R.string.back), tint = ink) }
        // Takes all the width between back and call, and is tappable only when onBotInfo is given.
        Row(
            Modifier.weight(1f).clickable(enabled = onBotInfo != null) { onBotInfo?.invoke() },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A bot badge replaces the avatar and its online dot.
            if (botBadge != null) {
                botBadge()
            } else {
                Box {
                    Avatar(title, 38)
                    if (peerOnline) {
                        // A 10 dp online dot on the avatar's bottom-end corner.
                        Box(Modifier.align(Alignment.BottomEnd).size(10.dp).clip(CircleShape).background(Online))
                    }
                }
            }
            Spacer(Modifier.width(10.dp))
            Column {
                // The bot mark comes from the room's kind, not from the badge.
                NameLine(title, peer?.verified == true, peer?.support == true, fontSize = 16.sp, bot = room?.kind == "BOT")
                // While someone types, that replaces the presence line; an empty or blank name
                // shows the generic wording.
                if (typing != null) {
                    // A blank name is a direct chat, where only the fact is shown.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TypingDots()
                        Spacer(Modifier.width(6.dp))
                        Text(
                            if (typing.isBlank()) stringResource(R.string.typing) else stringResource(R.string.typing_named, typing),
                            color = yellow, fontSize = 12.sp, maxLines = 1,
                        )
                    }
                } else {
                    // Presence is yellow while the peer is online, otherwise muted.
                    Text(
                        presence, color = if (peerOnline) yellow else muted, fontSize = 12.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // No call button when onCall is null.
        onCall?.let { IconButton(onClick = it) { Icon(Icons.Default.Call, stringResource(R.string.call), tint = yellow) } }
    }
}

/** Back to the newest message, with how many came in meanwhile when there are any. */
@Composable
internal fun ToBottomButton(count: Int, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Box(modifier.size(44.dp).clip(CircleShape).background(field).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Icon(Icons.Default.KeyboardArrowDown, stringResource(R.string.to_bottom), tint = ink)
        // The badge is shown only for a positive count.
        if (count > 0) {
            Text(
                count.toString(),
                Modifier.align(Alignment.TopEnd).clip(CircleShape).background(yellow).padding(horizontal = 5.dp),
                color = onYellow, fontSize = 10.sp, fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** The rooms a message can be forwarded to, one row each. */
@Composable
private fun ForwardPicker(rooms: List<Room>, selfId: String, onPick: (Room) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    Dialog(onDismissRequest = onDismiss) {
        Column(Modifier.clip(RoundedCornerShape(20.dp)).background(field).padding(vertical = 18.dp)) {
            Text(
                stringResource(R.string.forward_to), Modifier.padding(horizontal = 20.dp),
                color = ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(10.dp))
            // Capped at 420 dp; longer lists scroll. Rows are keyed by room id.
            LazyColumn(Modifier.heightIn(max = 420.dp)) {
                items(rooms, key = { it.id }) { room ->
                    val title = roomTitle(context, room, selfId)
                    Row(
                        Modifier.fillMaxWidth().clickable { onPick(room) }.padding(horizontal = 16.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The avatar takes the same title string that is shown beside it.
                        Avatar(title, 42)
                        Spacer(Modifier.width(12.dp))
                        Text(title, color = ink, fontSize = 16.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    }
                }
            }
        }
    }
}

/** The gifts the wallet can send, with their prices and the balance. */
@Composable
private fun GiftSheet(wallet: Wallet?, onPick: (Gift) -> Unit, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Column(Modifier.clip(RoundedCornerShape(20.dp)).background(field).padding(20.dp)) {
            Text(stringResource(R.string.gift_title), color = ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.gift_hint), color = muted, fontSize = 13.sp)
            // Without a wallet the balance reads 0 and no gifts are listed.
            Text(
                "${stringResource(R.string.gift_balance)}: $SPARK ${wallet?.sparks ?: 0}",
                color = yellow, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(vertical = 10.dp),
            )
            // Gifts are laid out three to a row: 7 gifts give rows of 3, 3 and 1, and the last row
            // is padded with two spacers.
            wallet?.gifts.orEmpty().chunked(3).forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { gift ->
                        Column(
                            Modifier.weight(1f).clip(RoundedCornerShape(14.dp)).clickable { onPick(gift) }.padding(8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(giftEmoji(gift.id), fontSize = 34.sp)
                            Text(giftName(gift.id), color = ink, fontSize = 13.sp)
                            Text("$SPARK ${gift.price}", color = yellow, fontSize = 12.sp)
                        }
                    }
                    // Short rows keep their cells the width of a full row's.
                    repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

/** A gift just sent, or one that just came in, shown large until tapped away. */
@Composable
private fun GiftShown(message: Message, mine: Boolean, onDone: () -> Unit) {
    // Tapping the card and dismissing the dialog both call onDone.
    Dialog(onDismissRequest = onDone) {
        Column(
            Modifier.clip(RoundedCornerShape(24.dp)).background(field).clickable(onClick = onDone).padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The message text is passed where the sheet passes a gift id.
            Text(giftEmoji(message.text), fontSize = 72.sp)
            Text(
                stringResource(if (mine) R.string.gift_sent else R.string.gift_received),
                color = yellow, fontSize = 18.sp, fontWeight = FontWeight.Bold,
            )
            // A received gift also names its sender.
            Text(
                if (mine) giftName(message.text) else "${giftName(message.text)} · ${message.sender.name}",
                color = muted, fontSize = 14.sp,
            )
        }
    }
}

/** What can be done with a message held down: a quick reaction, then the actions that apply. */
@Composable
private fun MessageActions(
    onReact: (String) -> Unit,
    onMoreEmoji: () -> Unit,
    entries: List<Pair<Int, () -> Unit>>,
    onDismiss: () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        Column(Modifier.clip(RoundedCornerShape(20.dp)).background(field).padding(vertical = 12.dp)) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A quick reaction reacts and closes the dialog in one tap.
                QUICK_REACTIONS.forEach { emoji ->
                    Text(
                        emoji, fontSize = 24.sp,
                        modifier = Modifier.clip(CircleShape).clickable { onReact(emoji); onDismiss() }.padding(6.dp),
                    )
                }
            }
            // Sets moreEmoji to the message before this dialog's dismiss clears acting, so the
            // full picker opens in its place.
            Text(
                stringResource(R.string.add_reaction), color = yellow, fontSize = 15.sp,
                modifier = Modifier.fillMaxWidth().clickable { onMoreEmoji(); onDismiss() }
                    .padding(horizontal = 20.dp, vertical = 12.dp),
            )
            // Every entry closes the dialog after running, so acting becomes null each time.
            entries.forEach { (label, action) ->
                Text(
                    stringResource(label), color = ink, fontSize = 15.sp,
                    modifier = Modifier.fillMaxWidth().clickable { action(); onDismiss() }
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                )
            }
        }
    }
}

/** The full emoji picker, for a reaction beyond the quick ones. */
@Composable
private fun EmojiDialog(onPick: (String) -> Unit, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        // The listener is set in the factory, which runs once, so it keeps the onPick from the
        // first composition.
        AndroidView(
            factory = { ctx -> EmojiPickerView(ctx).apply { setOnEmojiPickedListener { onPick(it.emoji) } } },
            modifier = Modifier.fillMaxWidth().height(360.dp).clip(RoundedCornerShape(20.dp)).background(field),
        )
    }
}
