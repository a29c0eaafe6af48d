/*
 * Draws the full-screen call overlay from one CallState snapshot and hands every tap back through
 * the callback lambdas, so it holds no call logic of its own. CallOverlay shows exactly one of
 * three views, checked in this order: the minimised VoiceStrip for a busy voice room, the
 * InvitePicker while inviting during a call, or the full screen with an action row that depends on
 * the phase. Two pieces of local UI state steer the choice: inviting, which the add button sets
 * and the picker clears, and minimised, which resets whenever the voice room id changes. Status
 * runs a half-second clock for active calls and maps end codes to strings. PickRow is a public row
 * composable for recipient pickers.
 */
package com.telnelix.courier.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnelix.courier.R
import com.telnelix.courier.call.CallPhase
import com.telnelix.courier.call.CallState
import com.telnelix.courier.call.CallTarget
import com.telnelix.courier.data.Contact
import com.telnelix.courier.live.Notifier
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow

/**
 * Nothing is drawn in the IDLE phase; every other phase, ENDED included, draws something. The IDLE
 * return comes before both remember calls, so their state leaves the composition while idle, and a
 * later call starts with inviting and minimised both false.
 */
@Composable
fun CallOverlay(
    call: CallState,
    online: StateFlow<Set<String>>,
    loadContacts: suspend () -> List<Contact>,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    onHangUp: () -> Unit,
    onToggleMute: () -> Unit,
    onToggleSpeaker: () -> Unit,
    onInvite: (CallTarget) -> Unit
) {
    if (call.phase == CallPhase.IDLE) return
    // inviting is not keyed, so it survives phase changes within one call. It only takes effect
    // while call.inCall is true, so an ended call falls through to the full screen even if
    // inviting is still true.
    var inviting by remember { mutableStateOf(false) }
    val voice = call.voice
    // Minimised state is kept per voice room; while minimised and busy only the strip is drawn.
    var minimised by remember(voice?.roomId) { mutableStateOf(false) }
    // The strip needs all three conditions: a voice room, the minimised flag and call.busy. If
    // busy drops, the full overlay comes back, for example to show the end status, while minimised
    // stays true for the same room.
    if (voice != null && minimised && call.busy) {
        VoiceStrip(call, { minimised = false }, onToggleMute, onHangUp)
        return
    }
    // The picker replaces the whole overlay. Its exclusion set holds the ids of the current
    // participants, so nobody already in the call is offered. Choosing a target closes the picker
    // before the target is forwarded.
    if (inviting && call.inCall) {
        InvitePicker(
            online = online,
            excluding = call.participants.map { it.id }.toSet(),
            loadContacts = loadContacts,
            onDismiss = { inviting = false },
            onInvite = { target ->
                inviting = false
                onInvite(target)
            }
        )
        return
    }
    val context = LocalContext.current
    // Back never leaves the overlay; in a voice channel it minimises it.
    BackHandler(enabled = true) { if (voice != null) minimised = true }
    // Voice channel name, else the peer title, else dispatch.
    val peerName = voice?.name ?: Notifier.peerTitle(call, context).ifBlank { stringResource(R.string.dispatch) }
    // The clickable with no indication and an empty handler consumes taps, so they never reach
    // whatever is composed beneath the overlay.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .backdrop()
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {})
            .safeDrawingPadding()
            .padding(horizontal = 28.dp, vertical = 32.dp)
    ) {
        // A voice channel can be minimised back to its strip.
        if (voice != null) {
            Text(
                stringResource(R.string.voice_minimise),
                color = Yellow,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .clickable { minimised = true }
                    .padding(vertical = 8.dp)
            )
            Spacer(Modifier.height(4.dp))
        } else {
            // With no minimise link, this taller gap takes its place, so the label sits at about
            // the same height in both layouts.
            Spacer(Modifier.height(40.dp))
        }
        // The label is chosen in this order: a voice room first, then any group marker (a group
        // name or isGroup), then dispatch, and otherwise courier. For example, a group call with
        // peerIsDispatch true still shows the group label. The chosen string is uppercased.
        Text(
            (
                if (voice != null) stringResource(R.string.voice_channel_label)
                else
                    when {
                        call.groupName != null || call.isGroup -> stringResource(R.string.call_entry_group)
                        call.peerIsDispatch -> stringResource(R.string.dispatch)
                        else -> stringResource(R.string.courier)
                    }
                ).uppercase(),
            color = Yellow,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 2.sp
        )
        Spacer(Modifier.height(18.dp))
        Initial(peerName, active = true, size = 96)
        Spacer(Modifier.height(12.dp))
        // Both badges are suppressed whenever groupName is set. Outside a group, a dispatch peer
        // gets the support mark even when peerSupport is false.
        NameLine(
            peerName,
            verified = call.groupName == null && call.peerVerified,
            support = call.groupName == null && (call.peerSupport || call.peerIsDispatch),
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(6.dp))
        if (voice != null) {
            // Server name, then who is in the channel.
            Text(voice.serverName, color = Muted, fontSize = 15.sp)
            Spacer(Modifier.height(10.dp))
            // With no participants, the alone text is shown in Muted. Otherwise the names are
            // joined with commas into voice_with and tinted Online.
            val roster = if (call.participants.isEmpty())
                stringResource(R.string.voice_alone)
            else
                stringResource(R.string.voice_with, call.participants.joinToString(", ") { it.name })
            Text(roster, color = if (call.participants.isEmpty()) Muted else Online, fontSize = 15.sp)
            Spacer(Modifier.height(6.dp))
        }
        Status(call)
        // After the status line, never instead of it.
        if (voice == null && call.participants.isNotEmpty() &&
            (call.isGroup || (call.phase == CallPhase.INCOMING && call.groupName != null))
        ) {
            Spacer(Modifier.height(10.dp))
            Text(
                stringResource(R.string.call_in_call, call.participants.joinToString(", ") { it.name }),
                color = Muted,
                fontSize = 14.sp,
                maxLines = 2,
                softWrap = false,
                overflow = TextOverflow.Ellipsis
            )
        }
        // A refused invite, shown under the status line.
        call.inviteRefused?.let { reason ->
            Spacer(Modifier.height(10.dp))
            Text(inviteRefusal(reason), color = Danger, fontSize = 14.sp)
        }
        // This weighted spacer takes all remaining height, which pushes the divider and the action
        // row to the bottom of the screen.
        Spacer(Modifier.weight(1f))
        HorizontalDivider(color = Line)
        Spacer(Modifier.height(28.dp))
        when (call.phase) {
            // Decline sits to the left of answer, and the two are spread evenly across the width.
            CallPhase.INCOMING -> Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                CallAction(CourierIcons.callEnd, stringResource(R.string.call_decline), Danger, onDecline)
                CallAction(Icons.Default.Call, stringResource(R.string.call_answer), Online, onAccept)
            }
            CallPhase.OUTGOING -> Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                CallAction(CourierIcons.callEnd, stringResource(R.string.call_hang_up), Danger, onHangUp)
            }
            CallPhase.CONNECTING, CallPhase.ACTIVE -> Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // Mute and speaker both show their on state with the Yellow tint, and mute also
                // swaps its icon. The overlay only calls the toggle callbacks and then reflects
                // whatever call.muted and call.speaker hold on the next state.
                CallAction(
                    if (call.muted) CourierIcons.micOff else CourierIcons.mic,
                    stringResource(R.string.call_mute),
                    if (call.muted) Yellow else Ink,
                    onToggleMute
                )
                // No invite button in a voice channel.
                if (voice == null) CallAction(
                    CourierIcons.personAdd, stringResource(R.string.call_add), Ink
                ) { inviting = true }
                CallAction(
                    CourierIcons.speaker,
                    stringResource(R.string.call_speaker),
                    if (call.speaker) Yellow else Ink,
                    onToggleSpeaker
                )
                // The same onHangUp callback serves both cases; only the label differs between
                // leaving a voice room and hanging up a call.
                CallAction(
                    CourierIcons.callEnd,
                    stringResource(if (voice != null) R.string.voice_leave else R.string.call_hang_up),
                    Danger,
                    onHangUp
                )
            }
            // ENDED: no controls, only the row's space.
            else -> Spacer(Modifier.height(70.dp))
        }
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Minimised voice channel: a strip at the bottom of the screen. Tapping it expands the overlay.
 */
@Composable
private fun VoiceStrip(call: CallState, onExpand: () -> Unit, onMute: () -> Unit, onHangUp: () -> Unit) {
    // Without a voice room the strip draws nothing. CallOverlay only calls it when voice is
    // non-null, so this return guards direct use.
    val voice = call.voice ?: return
    Box(
        modifier = Modifier.fillMaxSize().safeDrawingPadding(),
        contentAlignment = Alignment.BottomCenter
    ) {
        // The strip is lifted 84dp above the bottom of the safe area. The clip comes before
        // background and clickable, so both the fill and the press ripple follow the rounded
        // corners.
        Row(
            modifier = Modifier
                .padding(start = 12.dp, end = 12.dp, bottom = 84.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Field)
                .clickable(onClick = onExpand)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(CourierIcons.speaker, null, Modifier.size(20.dp), tint = Online)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    voice.name,
                    color = Ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis
                )
                // For example, serverName "Depot" with participants P1 and P2 gives "Depot · P1,
                // P2". With nobody present it gives just "Depot". Either way the text is one line
                // and ellipsised.
                val who = call.participants.joinToString(", ") { it.name }
                Text(
                    if (call.participants.isEmpty()) voice.serverName
                    else "${voice.serverName} · $who",
                    color = Muted,
                    fontSize = 12.sp,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Mute and leave straight from the strip.
            IconButton(onClick = onMute) {
                Icon(
                    if (call.muted) CourierIcons.micOff else CourierIcons.mic,
                    contentDescription = stringResource(R.string.call_mute),
                    tint = if (call.muted) Yellow else Ink
                )
            }
            // Each IconButton consumes its own tap, so muting or leaving from the strip does not
            // also fire the row's onExpand.
            IconButton(onClick = onHangUp) {
                Icon(CourierIcons.callEnd, contentDescription = stringResource(R.string.voice_leave), tint = Danger)
            }
        }
    }
}

/**
 * Maps a refusal code to its message. Any code other than exactly BUSY, FULL or GONE, including
 * one in a different letter case, falls back to the unavailable text.
 */
@Composable
private fun inviteRefusal(reason: String) = stringResource(
    when (reason) {
        "BUSY" -> R.string.call_invite_BUSY
        "FULL" -> R.string.call_invite_FULL
        "GONE" -> R.string.call_invite_GONE
        else -> R.string.call_invite_UNAVAILABLE
    }
)

/**
 * Builds a single status row. The three set-up phases get animated dots before their text; ACTIVE
 * shows the running duration and ENDED shows the end reason.
 */
@Composable
private fun Status(call: CallState) {
    // Tick the duration every half second while the call is active.
    // Dots while the call is still being set up.
    val showDots = call.phase == CallPhase.INCOMING ||
        call.phase == CallPhase.OUTGOING ||
        call.phase == CallPhase.CONNECTING
    // now is a clock sample that persists across recompositions. The effect restarts whenever
    // phase or startedAt changes. Its loop only runs while the call is ACTIVE, so in any other
    // phase it exits at once and now stops updating.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(call.phase, call.startedAt) {
        while (call.phase == CallPhase.ACTIVE) {
            now.longValue = System.currentTimeMillis()
            delay(500)
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (showDots) {
            TypingDots(Muted, 5)
            Spacer(Modifier.width(10.dp))
        }
        Text(
            when (call.phase) {
                // A group ring names who is calling.
                CallPhase.INCOMING -> if (call.groupName != null)
                    stringResource(R.string.call_group_from, call.peerName) else stringResource(R.string.call_incoming)
                CallPhase.OUTGOING -> stringResource(R.string.call_ringing)
                CallPhase.CONNECTING -> stringResource(R.string.call_connecting)
                // The elapsed time comes from the latest half-second sample, so the shown time can
                // lag by up to 500 ms. For example, startedAt 10000 and now 75400 pass 65400 ms to
                // duration.
                CallPhase.ACTIVE -> duration(now.longValue - call.startedAt)
                CallPhase.ENDED -> stringResource(endReason(call.endReason))
                CallPhase.IDLE -> ""
            },
            color = if (call.phase == CallPhase.ACTIVE) Ink else Muted,
            fontSize = 17.sp
        )
    }
}

/**
 * CANCELLED maps to the missed string. Null or any unlisted reason gives the plain call_end text.
 */
private fun endReason(reason: String?): Int = when (reason) {
    "DECLINED" -> R.string.call_end_declined
    "BUSY" -> R.string.call_end_busy
    "NO_ANSWER" -> R.string.call_end_no_answer
    "CANCELLED" -> R.string.call_end_missed
    "ANSWERED_ELSEWHERE" -> R.string.call_end_elsewhere
    "FAILED" -> R.string.call_end_failed
    "UNAVAILABLE" -> R.string.call_end_unavailable
    "OFFLINE" -> R.string.call_end_offline
    else -> R.string.call_end
}

@Composable
private fun CallAction(icon: ImageVector, label: String, tint: Color, onClick: () -> Unit) {
    // The whole column is the tap target, and the label also serves as the icon's content
    // description.
    Column(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(icon, label, tint = tint, modifier = Modifier.size(36.dp))
        Spacer(Modifier.height(8.dp))
        Text(label, color = Muted, fontSize = 13.sp)
    }
}

/**
 * Picker for adding someone to the call: dispatch first, then the local contacts not already in the
 * call, online ones first.
 */
@Composable
private fun InvitePicker(
    online: StateFlow<Set<String>>,
    excluding: Set<String>,
    loadContacts: suspend () -> List<Contact>,
    onDismiss: () -> Unit,
    onInvite: (CallTarget) -> Unit
) {
    // Back closes only the picker. This sets inviting to false, so the call overlay returns. While
    // the picker is shown, CallOverlay returns before it registers its own BackHandler, so this is
    // the only back handler from the overlay.
    BackHandler(onBack = onDismiss)
    val onlineNow = online.collectAsState()
    // Loaded once; a failed load shows an empty list.
    val localContacts = remember { mutableStateOf<List<Contact>?>(null) }
    // A null value means the list is still loading. runCatching turns any thrown error into an
    // empty list, so a failed load never leaves the spinner showing.
    LaunchedEffect(Unit) { localContacts.value = runCatching { loadContacts() }.getOrDefault(emptyList()) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .backdrop()
            .safeDrawingPadding(),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
        IconButton(onClick = onDismiss) { Icon(CourierIcons.back, stringResource(R.string.back)) }
        Text(
            stringResource(R.string.call_add_title),
            color = Ink,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
        }
        HorizontalDivider(color = Line)
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Dispatch is always offered first.
            item(key = "dispatch", content = CallOverlayInvitePickerItem(onInvite))

            // A null list draws the spinner row. An empty list draws no rows after dispatch.
            val contacts = localContacts.value
            if (contacts == null) {
                item(key = "loading") { CircularProgressIndicator(modifier = Modifier.padding(24.dp)) }
            } else {
                // Contacts already in the call are dropped by id, and the rest are ordered by the
                // comparator built from the online state. The key helper receives each contact's
                // id as its key source.
                val rows = contacts.filterNot { it.id in excluding }.sortedWith(CallOverlayOnlineComparator(onlineNow))
                items(
                    rows.size,
                    key = CallOverlayInvitePickerKey({ it.id }, rows),
                    contentType = CallOverlayInvitePickerContentType(CallOverlayInvitePickerDefaultContentType, rows),
                    itemContent = CallOverlayInvitePickerRow(rows, onInvite, onlineNow)
                )
            }
        }
    }
}

/**
 * One row in a recipient picker: avatar, name line and an add icon.
 */
@Composable
fun PickRow(
    name: String,
    verified: Boolean,
    support: Boolean,
    available: Boolean,
    active: Boolean = false,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(start = 20.dp, end = 16.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // faded is true only for a row that is available and not active. For example,
        // available=true with the default active=false gives a faded initial, while an unavailable
        // row is neither faded nor active.
        Initial(name, active = active, faded = available && !active, size = 40)
        Spacer(Modifier.width(16.dp))
        // The name line takes the remaining width, which keeps the add icon at the end of the row.
        NameLine(name, verified, support, Modifier.weight(1f), fontSize = 16.sp)
        Icon(CourierIcons.personAdd, null, tint = Yellow, modifier = Modifier.size(22.dp))
    }
}
