package com.telnelix.courier.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.telnelix.courier.BuildConfig
import com.telnelix.courier.CourierGraph
import com.telnelix.courier.R
import com.telnelix.courier.call.CallTarget
import com.telnelix.courier.data.CheckinResult
import com.telnelix.courier.data.OwnBot
import kotlinx.coroutines.launch

/** Home with four tabs — Chats / Servers / Bots / Account. [pendingInvite] opens the join dialog for an
 *  invite token; [onInviteHandled] is called when that dialog is dismissed or the join succeeds. */
@Composable
fun HomeScreen(
    graph: CourierGraph,
    me: String, meName: String, meHandle: String,
    onOpenRoom: (String) -> Unit,
    onOpenServer: (String) -> Unit,
    onPlaceCall: (CallTarget) -> Unit,
    pendingInvite: String? = null,
    onInviteHandled: () -> Unit = {},
) {
    // Saveable, so the selected tab survives recreation. The new-server flag below uses plain
    // remember, so that dialog closes on recreation.
    var tab by rememberSaveable { mutableStateOf(HomeTab.CHATS) }
    // A pending invite switches to the Servers tab.
    LaunchedEffect(pendingInvite) { if (pendingInvite != null) tab = HomeTab.SERVERS }
    // While search is open, the Chats FAB is hidden and the bottom tab bar is removed. The content
    // Box then takes the full height.
    var searchOpen by rememberSaveable { mutableStateOf(false) }
    var showNewServer by remember { mutableStateOf(false) }
    val rooms by graph.store.rooms.collectAsState()
    val servers by graph.store.servers.collectAsState()
    val context = LocalContext.current
    val botScope = rememberCoroutineScope()
    // Daily check-in.
    var checkin by remember { mutableStateOf<CheckinResult?>(null) }
    // Runs each time HomeScreen enters composition. A null result or a reward of zero or less
    // shows nothing.
    LaunchedEffect(Unit) {
        val r = graph.rewards.checkIn()
        if (r != null && r.reward > 0) checkin = r
    }

    // The weighted Box takes whatever height the tab bar leaves, so the bar stays pinned to the
    // bottom.
    Column(Modifier.fillMaxSize().backdrop()) {
        Box(Modifier.weight(1f)) {
        // Only the selected tab is composed. Switching away drops that tab's remembered state, and
        // its effects run again when it is shown.
        when (tab) {
            HomeTab.CHATS -> RoomsScreen(graph, me, searchOpen, { searchOpen = it }, onOpenRoom, onPlaceCall)
            HomeTab.SERVERS -> ServersTab(graph, onOpenServer)
            HomeTab.BOTS -> BotsTab(graph, onOpenRoom)
            HomeTab.ACCOUNT -> AccountTab(graph, meName, meHandle)
        }
        // The accent FAB belongs to its tab: chat-add in Chats, + in Servers and Bots; none in Account.
        val fabClick: (() -> Unit)? = when (tab) {
            // A null click means no FAB is drawn, so search cannot be reopened while it is already
            // open.
            HomeTab.CHATS -> if (searchOpen) null else ({ searchOpen = true })
            HomeTab.SERVERS -> ({ showNewServer = true })
            // The store is refreshed before navigating to the returned room id. A failure only
            // shows the offline toast.
            HomeTab.BOTS -> ({ botScope.launch { startBotfatherRoom(graph, onOpenRoom, context) } })
            HomeTab.ACCOUNT -> null
        }
        // The FAB is drawn after the tab content in the same Box, so it sits on top. The check-in
        // overlay is drawn later still and covers both.
        if (fabClick != null) {
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 18.dp, bottom = 18.dp)
                    .size(58.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(yellow)
                    .clickable(onClick = fabClick),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (tab == HomeTab.CHATS) CourierIcons.chatAdd else Icons.Default.Add,
                    stringResource(if (tab == HomeTab.CHATS) R.string.new_message else R.string.add),
                    Modifier.size(26.dp), tint = onYellow,
                )
            }
        }
        // Daily check-in burst overlay.
        checkin?.let { cr -> CheckinBurst(cr) { checkin = null } }
        } // end Box

        if (!searchOpen) {
            HorizontalDivider(color = line)
            Row(
                Modifier.fillMaxWidth().background(page).navigationBarsPadding().padding(top = 10.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                // Counts rooms that have unread messages, not messages. Three rooms with five
                // unread each give a badge of 3.
                TabItem(CourierIcons.chats, stringResource(R.string.tab_chats), tab == HomeTab.CHATS,
                    rooms.count { it.unread > 0 }) { tab = HomeTab.CHATS }
                TabItem(CourierIcons.servers, stringResource(R.string.tab_servers), tab == HomeTab.SERVERS,
                    servers.count { it.unread > 0 }) { tab = HomeTab.SERVERS }
                // Bots and Account always pass 0, so they never show a badge.
                TabItem(CourierIcons.bot, stringResource(R.string.tab_bots), tab == HomeTab.BOTS, 0) { tab = HomeTab.BOTS }
                TabItem(Icons.Default.Person, stringResource(R.string.tab_account), tab == HomeTab.ACCOUNT, 0) { tab = HomeTab.ACCOUNT }
            }
        }
    }

    // New server dialog from the Servers tab «+».
    if (showNewServer) {
        // Success closes the dialog before opening the created server.
        NewServerDialog(graph, { showNewServer = false }, { id -> showNewServer = false; onOpenServer(id) })
    }
    // An invite token shows the join dialog over whatever tab is open. Cancel discards the
    // invite; success clears it and opens the joined server.
    if (pendingInvite != null) {
        // Composed after the new-server dialog, so if both are open the invite dialog is on top.
        NewServerDialog(
            graph,
            onDismiss = onInviteHandled,
            onCreated = { id -> onInviteHandled(); onOpenServer(id) },
            initialToken = pendingInvite,
        )
    }
}

/**
 * Tab item: a small rounded chip around the icon, the label below. The active tab is yellow on a
 * tinted chip; an unread count shows as a badge on the chip's corner.
 */
@Composable
private fun TabItem(icon: ImageVector, label: String, selected: Boolean, unread: Int, onClick: () -> Unit) {
    // Remembered so the source stays stable across recompositions. The null indication removes the
    // ripple on tab taps.
    val interaction = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier
            .width(84.dp)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Box(
                Modifier
                    .size(width = 62.dp, height = 32.dp)
                    .background(
                        if (selected) yellow.copy(alpha = 0.18f) else page,
                        RoundedCornerShape(16.dp),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    icon, null, modifier = Modifier.size(23.dp),
                    tint = if (selected) yellow else ink,
                )
            }
            // Zero or negative counts hide the badge. Counts above 9 show "9+", so 12 becomes
            // "9+".
            if (unread > 0) {
                // The offset pushes the badge 2dp right and 4dp up, past the chip's top-right
                // corner.
                Box(
                    Modifier.align(Alignment.TopEnd).offset(x = 2.dp, y = (-4).dp)
                        .size(18.dp).background(yellow, CircleShape),
                    contentAlignment = Alignment.Center,
                ) { Text(if (unread > 9) "9+" else "$unread", color = onYellow, fontSize = 10.sp, fontWeight = FontWeight.Bold) }
            }
        }
        Spacer(Modifier.height(4.dp))
        Text(
            label,
            color = if (selected) ink else muted,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1,
        )
    }
}

@Composable
private fun BotsTab(graph: CourierGraph, onOpenRoom: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means loading and shows the spinner. A failed first request becomes an empty list and
    // shows the no-bots text. The list starts null again whenever this tab re-enters composition.
    val loaded = remember { mutableStateOf<List<OwnBot>?>(null) }
    val bots by loaded
    // Reload the bots each time the screen is resumed.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // repeatOnLifecycle restarts the load on every resume and cancels it on pause. The previous
    // list stays shown while a reload runs.
    LaunchedEffect(lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            loadBots(graph, loaded)
        }
    }
    // Starts a chat with the given bot and opens it.
    fun open(username: String, onFailed: () -> Unit = {}) = openBotRoom(scope, graph, onOpenRoom, username, onFailed)
    Column(
        Modifier.fillMaxSize().backdrop().statusBarsPadding(),
    ) {
        TabTitle(stringResource(R.string.tab_bots))
        Text(
            stringResource(R.string.bots_hint),
            color = muted,
            fontSize = 14.sp,
            modifier = Modifier.padding(horizontal = 20.dp),
        )
        Row(
            Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Only this chip passes a failure toast. The intro button and the bot rows use the
            // silent default.
            FilterChip(stringResource(R.string.open_botfather), null, active = true) {
                open("botfather") { Toast.makeText(context, R.string.offline, Toast.LENGTH_SHORT).show() }
            }
            FilterChip(stringResource(R.string.developers_site), null, active = false) { context.openWeb(graph.api.developersUrl()) }
        }

        // The 96dp bottom padding clears the FAB, which is 58dp tall plus an 18dp margin (76dp),
        // so the last row can scroll above it.
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 96.dp)) {
            // Intro — how it works and the Sparks deposit.
            item {
                Card(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), colors = CardDefaults.cardColors(containerColor = GlassFill)) {
                    Column(Modifier.padding(16.dp)) {
                        Text(stringResource(R.string.bots_intro), color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(8.dp))
                        Text(stringResource(R.string.bots_how), color = muted, fontSize = 14.sp)
                        Spacer(Modifier.height(8.dp))
                        Text(stringResource(R.string.bots_deposit), color = muted, fontSize = 13.sp)
                    }
                }
            }
            item {
                Button(
                    colors = ButtonDefaults.buttonColors(containerColor = yellow, contentColor = onYellow),
                    onClick = { open("botfather") },
                ) { Text(stringResource(R.string.bots_create_hint)) }
            }
            item { BotFinderItem(scope, graph, onOpenRoom) }
            item { Label(stringResource(R.string.my_bots)) }

            val list = bots
            when {
                list == null -> item {
                    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(strokeWidth = 2.dp, color = ink)
                    }
                }
                list.isEmpty() -> item {
                    Text(
                        stringResource(R.string.bots_none),
                        color = muted, fontSize = 14.sp,
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                    )
                }
                else -> items(list.size, key = { list[it].id }) { OwnBotItem(list, it, scope, graph, onOpenRoom) }
            }
        }
    }
}

@Composable
internal fun OwnBotRow(bot: OwnBot, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(bot.name)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            NameLine(bot.name, false, false, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, bot = true)
            Text("@${bot.username}", color = muted, fontSize = 14.sp)
            // Shows the linked site if there is one, otherwise the no-site text.
            val site = bot.siteUrl?.let { stringResource(R.string.bot_site_linked, it) }
                ?: stringResource(R.string.bot_site_none)
            // A site error wins over a linked site, so it shows in the danger colour even when
            // siteUrl is null.
            Text(
                site,
                color = if (bot.siteError != null) danger else if (bot.siteUrl != null) online else muted,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Shows the command count, so three commands read "/3". Nothing is shown when the bot has
        // none.
        if (bot.commands.isNotEmpty()) {
            Text("/${bot.commands.size}", color = mineInk, fontSize = 13.sp)
        }
    }
}

@Composable
internal fun Label(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 4.dp),
        color = muted,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.2.sp,
    )
}

@Composable
private fun AccountTab(graph: CourierGraph, name: String, username: String) {
    val context = LocalContext.current
    val wallet by graph.rewards.wallet.collectAsState()
    var showSparks by remember { mutableStateOf(false) }
    // Runs every time the Account tab is selected, because switching tabs removes this composable.
    LaunchedEffect(Unit) { graph.rewards.refresh() }
    if (showSparks) { SparksScreen(wallet) { showSparks = false } }
    val scope = rememberCoroutineScope()
    Column(
        Modifier
            .fillMaxSize()
            .backdrop()
            .statusBarsPadding(),
    ) {
        TabTitle(stringResource(R.string.tab_account))
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Avatar(name, size = 72)
            Spacer(Modifier.width(18.dp))
            Column {
                Text(name, color = ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text("@$username", color = muted, fontSize = 15.sp)
            }
        }
        HorizontalDivider(color = line)
        // Before the wallet loads it is null, and the row shows 0 sparks at level 1.
        AccountRow(stringResource(R.string.sparks_row, wallet?.sparks ?: 0, wallet?.level ?: 1), yellow) { showSparks = true }
        BatteryNotice()
        AccountRow(stringResource(R.string.developers_site), ink) { context.openWeb(graph.api.developersUrl()) }
        // The scope belongs to this tab, so leaving the tab cancels a sign-out that is still
        // running.
        AccountRow(stringResource(R.string.sign_out), danger) { scope.launch { signOutAccount(graph) } }
        Spacer(Modifier.weight(1f))
        Text(stringResource(R.string.app_version, BuildConfig.VERSION_NAME), color = muted, fontSize = 12.sp, modifier = Modifier.padding(20.dp))
    }
}

@Composable
private fun AccountRow(text: String, color: Color, onClick: () -> Unit) {
    Text(
        text,
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 16.dp),
        color = color,
        fontSize = 17.sp,
        fontWeight = FontWeight.Medium,
    )
}
