/*
 * Renders a single server's screen and its dialogs, all driven by Compose state. ServerScreen owns
 * the server's room list and the gone flag, both tied to serverId. It hands them down to
 * ServerBody, the channel items and the dialog actions, which fill them again through reload after
 * a change. The server itself is looked up by id in the store's servers flow, so it is null until
 * the store holds it, and every part that needs it is skipped until then. A saveable flag swaps
 * the body for MembersPage, which keeps its own member list. DialogCard and DialogField are the
 * shared pieces behind every confirmation and input dialog here.
 */
package com.telnelix.courier.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.telnelix.courier.CourierGraph
import com.telnelix.courier.R
import com.telnelix.courier.call.CallTarget
import com.telnelix.courier.data.ApiException
import com.telnelix.courier.data.ChatServer
import com.telnelix.courier.data.Room
import com.telnelix.courier.data.ServerMember
import kotlinx.coroutines.launch

/**
 * One server: its invite, text channels (open as chats), voice channels (who is in, join a call),
 * what a manager may do, the members page, and leave or delete. A server that is gone says so.
 */
@Composable
fun ServerScreen(
    graph: CourierGraph,
    serverId: String,
    me: String,
    onBack: () -> Unit,
    onOpenRoom: (String) -> Unit,
    onPlaceCall: (CallTarget) -> Unit,
) {
    // Keyed on serverId so that moving to another server starts from an empty list and a cleared
    // gone flag, instead of briefly showing the previous server's channels.
    val rooms = remember(serverId) { mutableStateOf<List<Room>>(emptyList()) }
    val gone = remember(serverId) { mutableStateOf(false) }
    // Saved across configuration changes, unlike rooms and gone, which use plain remember and
    // start empty again when the effect below reruns.
    var showMembers by rememberSaveable { mutableStateOf(false) }
    val servers by graph.store.servers.collectAsState()
    // Null while the store holds no server with this id. The title is then empty, the member count
    // is not drawn, and the invite card, leave or delete and the members page are all withheld.
    val server = servers.firstOrNull { it.id == serverId }
    // Restarts only when serverId changes. The collector runs as a child of the effect, so it is
    // cancelled with it when the screen leaves composition or the id changes, while the initial
    // load runs in the effect body.
    LaunchedEffect(serverId) {
        // Remote changes to this server reload its rooms for as long as the screen is shown.
        launch { graph.store.serverChanges.collect(ServerIdFlowCollector(serverId, graph, rooms, gone)) }
        loadServerScreen(graph, serverId, rooms, gone)
    }
    // Back closes the members page first, so leaving the server from there takes a second press.
    BackHandler { if (showMembers) showMembers = false else onBack() }

    // A gone server never shows its members page even while the flag is set; the body with its
    // gone notice is shown instead.
    if (showMembers && server != null && !gone.value) {
        MembersPage(graph, server, me) { showMembers = false }
    } else {
        // The trailing lambda is onMembers, the only way the members page is opened.
        ServerBody(graph, server, serverId, rooms, gone, onBack, onOpenRoom, onPlaceCall) { showMembers = true }
    }
}

/**
 * Lays out one server: top bar, then either the gone notice or the channel list, then whichever
 * dialog dialog.value names. Every change is made by a suspend helper launched in this
 * composition's scope, so leaving the screen cancels those coroutines.
 */
@Composable
private fun ServerBody(
    graph: CourierGraph,
    server: ChatServer?,
    serverId: String,
    rooms: MutableState<List<Room>>,
    gone: MutableState<Boolean>,
    onBack: () -> Unit,
    onOpenRoom: (String) -> Unit,
    onPlaceCall: (CallTarget) -> Unit,
    onMembers: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means no dialog. It uses plain remember, so a rotation closes any open dialog.
    val dialog = remember { mutableStateOf<ServerDialog?>(null) }
    val voiceState = graph.store.voice.collectAsState()
    val callState = graph.calls.state.collectAsState()
    // A missing server counts as neither managed nor owned, so manager and owner actions stay
    // hidden until it is known.
    val manages = server?.manages == true
    val owns = server?.owns == true
    // Channels are split on the type string: anything other than exactly VOICE, including an
    // unknown or absent type, is listed as a text channel.
    val textRooms = rooms.value.filter { it.channelType != "VOICE" }
    val voiceRooms = rooms.value.filter { it.channelType == "VOICE" }
    // Each item is built once per composition and then invoked per index inside the LazyColumn,
    // with the item scope as receiver. It is given the filtered list, so index i counts within
    // textRooms or voiceRooms, not within rooms.
    val textItem = TextChannelItem(textRooms, onOpenRoom, manages, scope, graph, serverId, rooms, gone)
    val voiceItem = VoiceChannelItem(voiceRooms, onPlaceCall, server, onOpenRoom, voiceState, callState)
    Column(Modifier.fillMaxSize().backdrop().statusBarsPadding()) {
        // pluralStringResource both picks the plural form from memberCount and inserts the number,
        // so a count of 1 and a count of 3 get different wording.
        ServerTopBar(
            server?.name ?: "",
            server?.let { pluralStringResource(R.plurals.members, it.memberCount, it.memberCount) },
            onBack,
        )
        // Once gone, the whole list is replaced by a notice whose only action is back. A later
        // successful reload sets gone back to false and brings the list back.
        if (gone.value) {
            Notice(stringResource(R.string.server_gone), stringResource(R.string.back), onBack)
        } else LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
            // The reset does not touch rooms. The card reads inviteCode from the store's server
            // entry, so a new code appears when that entry changes.
            if (server != null) item { InviteCard(graph, server) { scope.launch { resetInviteAndRefresh(graph, serverId) } } }
            item { Label(stringResource(R.string.text_channels)) }
            items(textRooms.size) { i -> textItem(this, i) }
            item { Label(stringResource(R.string.voice_channels)) }
            items(voiceRooms.size) { i -> voiceItem(this, i) }
            item { HorizontalDivider(color = line, modifier = Modifier.padding(top = 12.dp)) }
            // Channel creation and bot adding are offered only to managers. The members row is
            // offered to everyone, while leave or delete needs a known server.
            if (manages) {
                item { ActionRow(stringResource(R.string.server_new_channel), ink) { dialog.value = ServerDialog.NEW_CHANNEL } }
                item { ActionRow(stringResource(R.string.server_add_bot), ink) { dialog.value = ServerDialog.ADD_BOT } }
            }
            item { ActionRow(stringResource(R.string.server_members), ink, onMembers) }
            if (server != null) {
                item {
                    // An owner is offered delete instead of leave, both drawn in the danger
                    // colour. Either choice only opens a confirmation dialog.
                    ActionRow(stringResource(if (owns) R.string.server_delete else R.string.server_leave), danger) {
                        dialog.value = if (owns) ServerDialog.DELETE else ServerDialog.LEAVE
                    }
                }
            }
        }
    }

    // The dialog on screen follows dialog.value. The helpers are handed dialog and, where they
    // change channels, rooms and gone. Binding d lets one branch serve both leave and delete.
    when (val d = dialog.value) {
        ServerDialog.NEW_CHANNEL -> NewChannelDialog({ dialog.value = null }) { name, type ->
            scope.launch { createChannelAndReload(graph, serverId, name, type, context, dialog, rooms, gone) }
        }
        // Along with the name, AddBotDialog passes an onFailed callback. This lets a failure mark
        // the field as not found while the dialog stays open.
        ServerDialog.ADD_BOT -> AddBotDialog({ dialog.value = null }) { username, onFailed ->
            scope.launch { addBotAndReload(graph, serverId, username, dialog, rooms, gone, onFailed) }
        }
        ServerDialog.LEAVE, ServerDialog.DELETE -> DialogCard(
            onDismiss = { dialog.value = null },
            action = stringResource(R.string.yes),
            onAction = { scope.launch { deleteOrLeaveServer(d == ServerDialog.DELETE, graph, serverId, onBack, context, dialog) } },
        ) {
            Text(
                stringResource(if (d == ServerDialog.DELETE) R.string.server_delete_confirm else R.string.server_leave_confirm),
                color = ink, fontSize = 16.sp,
            )
        }
        null -> {}
    }
}

/**
 * Loads the server's rooms into [rooms]. The server is [gone] once it refuses us (403: no longer a
 * member) or no longer exists (404); other failures keep what is shown.
 */
internal suspend fun reload(
    graph: CourierGraph,
    serverId: String,
    rooms: MutableState<List<Room>>,
    gone: MutableState<Boolean>,
) {
    // A success also clears gone, so a server that answered 403 earlier shows its channels again
    // once a load succeeds. Any other status, such as 500, or a failure that is not an
    // ApiException leaves both rooms and gone as they were.
    runCatching { graph.api.serverRooms(serverId) }
        .onSuccess { rooms.value = it; gone.value = false }
        .onFailure { if (it is ApiException && (it.status == 403 || it.status == 404)) gone.value = true }
}

/** Loads the server's members into [members]; a failure keeps the list shown. */
internal suspend fun reload(graph: CourierGraph, server: ChatServer, members: MutableState<List<ServerMember>>) {
    // This is the members overload used by MembersPage. A failure is dropped silently, so a first
    // failed load leaves the page empty.
    runCatching { graph.api.members(server.id) }.onSuccess { members.value = it }
}

/**
 * Any role other than exactly OWNER or ADMIN, including an unknown one, reads as member.
 */
@Composable
internal fun roleLabel(role: String): String = stringResource(
    when (role) {
        "OWNER" -> R.string.role_owner
        "ADMIN" -> R.string.role_admin
        else -> R.string.role_member
    },
)

/** The owner's role item: promote a member, or set an admin back to member. */
@Composable
internal fun roleLabel(toAdmin: Boolean) = Text(stringResource(if (toAdmin) R.string.make_admin else R.string.make_member))

internal val kickLabel: @Composable () -> Unit = { Text(stringResource(R.string.kick), color = danger) }

/** A text channel: opens as a chat; a manager gets a menu that deletes it. */
@Composable
fun TextChannelRow(room: Room, onOpen: () -> Unit, onManage: (() -> Unit)?) {
    // Whether the manage menu is open. Only the menu button sets it, and dismissing or choosing
    // the item clears it.
    var menu by remember { mutableStateOf(false) }
    // The Box is the DropdownMenu's parent, so the menu is anchored to this row.
    Box {
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(start = 20.dp, end = 8.dp).height(52.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("#", color = muted, fontSize = 20.sp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(room.name ?: "", color = ink, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                room.topic?.let { Text(it, color = muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            }
            // The badge caps at 99: an unread count of 7 shows 7 and 150 shows 99+, while zero or
            // less shows no badge.
            if (room.unread > 0) {
                Box(Modifier.size(22.dp).background(yellow, CircleShape), contentAlignment = Alignment.Center) {
                    Text(if (room.unread > 99) "99+" else "${room.unread}", color = onYellow, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
            // A null onManage means no menu button. The menu item still calls it through ?., so a
            // null never throws.
            if (onManage != null) {
                IconButton(onClick = { menu = true }) { Icon(CourierIcons.menu, stringResource(R.string.menu), tint = muted) }
            }
        }
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }, containerColor = field) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.channel_delete), color = danger) },
                onClick = { menu = false; onManage?.invoke() },
            )
        }
    }
}

/** A voice channel: who is in it, and a join that places the call (hidden while we are in it). */
@Composable
fun VoiceChannelRow(room: Room, names: List<String>, busy: Boolean, onJoin: () -> Unit, onOpen: () -> Unit) {
    // The whole row opens the channel as a chat. The join pill has its own clickable, so a tap on
    // it places the call and does not open the chat.
    Column(Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = 20.dp, vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(CourierIcons.speaker, null, Modifier.size(20.dp), tint = muted)
            Spacer(Modifier.width(12.dp))
            Text(room.name ?: "", Modifier.weight(1f), color = ink, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // While busy, join is hidden, but the row still opens the chat.
            if (!busy) {
                Text(
                    stringResource(R.string.voice_join), color = onYellow, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(yellow).clickable(onClick = onJoin)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }
        }
        // The names follow the label, joined by commas, so two people give the label · A, B. An
        // empty channel draws no second line.
        if (names.isNotEmpty()) {
            Text(
                stringResource(R.string.voice_here) + " · " + names.joinToString(", "),
                color = Online, fontSize = 13.sp, modifier = Modifier.padding(start = 32.dp, top = 4.dp),
            )
        }
    }
}

/** The members page: each row opens the owner's or admin's menu (roles, kick). */
@Composable
private fun MembersPage(graph: CourierGraph, server: ChatServer, me: String, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Not keyed on the server, but the effect below refills it whenever server.id changes.
    val members = remember { mutableStateOf<List<ServerMember>>(emptyList()) }
    // Loads once per server id. The row actions are handed members, graph and scope alongside.
    LaunchedEffect(server.id) { reload(graph, server, members) }
    val list = members.value
    // The row content is rebuilt each composition from the current list and passed to items as its
    // item content.
    val row = membersItemContent(list, me, server, scope, graph, context, members)
    Column(Modifier.fillMaxSize().backdrop().statusBarsPadding()) {
        // The subtitle counts the loaded list, not server.memberCount, so it shows the zero form
        // until the load succeeds.
        ServerTopBar(stringResource(R.string.server_members), pluralStringResource(R.plurals.members, list.size, list.size), onClose)
        LazyColumn(Modifier.fillMaxSize()) {
            // The key provider, the content-type provider and the row content are all built from
            // the same list, so they index into one snapshot.
            items(list.size, MembersPageItemKey({ it.id }, list), MembersPageItemContentType(MembersPageNullContentType, list), row)
        }
    }
}

/** The invite code with its share actions; a manager may also replace it. */
@Composable
private fun InviteCard(graph: CourierGraph, server: ChatServer, onReset: () -> Unit) {
    val context = LocalContext.current
    Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), colors = CardDefaults.cardColors(containerColor = GlassFill)) {
        Column(Modifier.padding(16.dp)) {
            Text(stringResource(R.string.server_invite), color = muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // The raw code is shown. The first link shares it as it is; the second shares the URL
            // that graph.api.inviteUrl builds from it.
            Text(server.inviteCode, color = ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                LinkText(stringResource(R.string.server_invite_share)) { share(context, server.inviteCode) }
                LinkText(stringResource(R.string.server_invite_link_share)) { share(context, graph.api.inviteUrl(server.inviteCode)) }
            }
            // Only managers see the reset link. Its action is the onReset that ServerBody
            // supplies.
            if (server.manages) LinkText(stringResource(R.string.server_new_invite), onReset)
        }
    }
}

/**
 * Opens the system share sheet with plain text. FLAG_ACTIVITY_NEW_TASK lets startActivity work
 * even when context is not an Activity.
 */
private fun share(context: Context, text: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

@Composable
private fun NewChannelDialog(onDismiss: () -> Unit, onCreate: (name: String, type: String) -> Unit) {
    // The type is either TEXT or VOICE, the same strings ServerBody splits channels by, and starts
    // at TEXT.
    var name by remember { mutableStateOf("") }
    var type by remember { mutableStateOf("TEXT") }
    // Create is enabled only for a name with a non-space character, and the name is trimmed before
    // onCreate, so surrounding spaces never reach it.
    DialogCard(
        title = stringResource(R.string.server_new_channel),
        onDismiss = onDismiss,
        action = stringResource(R.string.server_create_action),
        enabled = name.isNotBlank(),
        onAction = { onCreate(name.trim(), type) },
    ) {
        DialogField(name, stringResource(R.string.channel_name)) { name = it }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            ModeWord(stringResource(R.string.channel_text), type == "TEXT") { type = "TEXT" }
            ModeWord(stringResource(R.string.channel_voice), type == "VOICE") { type = "VOICE" }
        }
    }
}

@Composable
private fun AddBotDialog(onDismiss: () -> Unit, onAdd: (username: String, onFailed: () -> Unit) -> Unit) {
    var username by remember { mutableStateOf("") }
    // Marks the last attempt as not found. Editing the field or submitting again clears it.
    var failed by remember { mutableStateOf(false) }
    // Submitting trims the name and drops one leading @, so @helper and helper both send helper.
    DialogCard(
        title = stringResource(R.string.server_add_bot),
        onDismiss = onDismiss,
        action = stringResource(R.string.add),
        enabled = username.isNotBlank(),
        onAction = { failed = false; onAdd(username.trim().removePrefix("@")) { failed = true } },
    ) {
        DialogField(username, stringResource(R.string.bot_username)) { username = it; failed = false }
        if (failed) Text(stringResource(R.string.bot_not_found), color = danger, fontSize = 13.sp)
    }
}

@Composable
private fun ServerTopBar(title: String, subtitle: String?, onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(CourierIcons.back, stringResource(R.string.back), tint = ink) }
        Column(Modifier.weight(1f)) {
            Text(title, color = ink, fontSize = 19.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A null subtitle draws nothing, leaving the title alone in the bar.
            if (subtitle != null) Text(subtitle, color = muted, fontSize = 13.sp)
        }
    }
}

@Composable
private fun ActionRow(text: String, color: Color, onClick: () -> Unit) {
    Text(text, Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 16.dp), color = color, fontSize = 16.sp)
}

@Composable
private fun LinkText(text: String, onClick: () -> Unit) {
    Text(
        text, color = yellow, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clickable(onClick = onClick).padding(vertical = 6.dp),
    )
}

/** The servers' dialogs: an optional title, the body, then cancel and the action. */
@Composable
internal fun DialogCard(
    onDismiss: () -> Unit,
    action: String,
    onAction: () -> Unit,
    title: String? = null,
    enabled: Boolean = true,
    body: @Composable ColumnScope.() -> Unit,
) {
    // Tapping outside or pressing back goes through onDismiss, the same as cancel.
    Dialog(onDismissRequest = onDismiss) {
        Column(Modifier.clip(RoundedCornerShape(20.dp)).background(field).padding(20.dp)) {
            // Without a title, the body starts at the top with no gap.
            if (title != null) {
                Text(title, color = ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(14.dp))
            }
            body()
            Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.End) {
                Text(
                    stringResource(R.string.cancel), color = muted, fontSize = 15.sp,
                    modifier = Modifier.clickable(onClick = onDismiss).padding(12.dp),
                )
                // When disabled, the action is drawn muted and its clickable ignores taps, so
                // onAction never runs then.
                Text(
                    action, color = if (enabled) yellow else muted, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable(enabled = enabled, onClick = onAction).padding(12.dp),
                )
            }
        }
    }
}

/** A one-line field with its hint behind it. */
@Composable
internal fun DialogField(value: String, hint: String, onChange: (String) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Box {
            // The hint sits under the field in the same Box and disappears with the first
            // character.
            if (value.isEmpty()) Text(hint, color = muted, fontSize = 16.sp)
            BasicTextField(
                value = value,
                onValueChange = onChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                textStyle = TextStyle(color = ink, fontSize = 16.sp),
                cursorBrush = SolidColor(yellow),
            )
        }
        Spacer(Modifier.height(6.dp))
        HorizontalDivider(color = line)
    }
}
