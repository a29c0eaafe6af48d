package com.telnelix.courier.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.telnelix.courier.CourierGraph
import com.telnelix.courier.R
import com.telnelix.courier.data.ChatServer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The servers the account belongs to, with their unread counts; a tap opens one. */
@Composable
fun ServersTab(graph: CourierGraph, onOpenServer: (String) -> Unit) {
    val servers by graph.store.servers.collectAsState()
    LaunchedEffect(Unit) { refreshServers(graph) }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        TabTitle(stringResource(R.string.tab_servers))
        Text(stringResource(R.string.servers_hint), color = muted, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 20.dp))
        if (servers.isEmpty()) Notice(stringResource(R.string.servers_empty))
        else LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(top = 8.dp, bottom = 96.dp)) {
            items(servers, key = { it.id }) { server -> ServerRow(server) { onOpenServer(server.id) } }
        }
    }
}

@Composable
private fun ServerRow(server: ChatServer, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(server.name)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(server.name, color = ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Text(pluralStringResource(R.plurals.members, server.memberCount, server.memberCount), color = muted, fontSize = 14.sp)
        }
        UnreadBadge(server.unread)
    }
}

/** Starts a chat with the bot [username] and opens it; [onFailed] runs when the bot can't be started. */
fun openBotRoom(
    scope: CoroutineScope,
    graph: CourierGraph,
    onOpenRoom: (roomId: String) -> Unit,
    username: String,
    onFailed: () -> Unit = {},
) {
    // The store is refreshed before navigating, so the new room is in the list when it opens.
    scope.launch {
        runCatching { graph.api.startBot(username) }
            .onSuccess { graph.store.refresh(); onOpenRoom(it.id) }
            // Leaving the screen cancels the start; that is no failure to report.
            .onFailure { if (it is CancellationException) throw it else onFailed() }
    }
}

/** Finds a bot by its username and starts a chat with it. */
@Composable
fun BotFinder(open: (username: String, onFailed: () -> Unit) -> Unit) {
    var username by rememberSaveable { mutableStateOf("") }
    var notFound by remember { mutableStateOf(false) }
    Column(Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
        Text(stringResource(R.string.find_bot), color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.bot_find_hint), color = muted, fontSize = 13.sp)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            TextField(
                username, { username = it; notFound = false }, Modifier.weight(1f),
                label = { Text(stringResource(R.string.bot_username)) },
                singleLine = true,
                colors = fieldColors(),
            )
            FilterChip(stringResource(R.string.bot_start), null, active = username.isNotBlank()) {
                if (username.isNotBlank()) open(username.trim()) { notFound = true }
            }
        }
        if (notFound) Text(stringResource(R.string.bot_not_found), color = danger, fontSize = 13.sp)
    }
}

/** Whether the system already lets the app run in the background unrestricted. */
fun isExempt(context: Context): Boolean =
    context.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(context.packageName) == true

/** Asks for the battery exemption until the app has it, so messages and calls arrive on time. */
@Composable
fun BatteryNotice() {
    val context = LocalContext.current
    val exempt = remember { mutableStateOf(true) }
    // Checked again on every resume, so coming back from the system dialog hides the notice.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(lifecycle) { lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED, BatteryNoticeExemptCheck(context, exempt)) }
    if (exempt.value) return
    Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.battery_note), color = muted, fontSize = 14.sp, modifier = Modifier.weight(1f))
        TextButton(onClick = {
            context.startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}")),
            )
        }) { Text(stringResource(R.string.battery_allow), color = yellow) }
    }
}
