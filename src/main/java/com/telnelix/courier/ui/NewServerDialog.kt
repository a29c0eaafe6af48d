package com.telnelix.courier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnelix.courier.CourierGraph
import com.telnelix.courier.R
import com.telnelix.courier.data.ApiException
import com.telnelix.courier.data.ChatServer
import com.telnelix.courier.data.InvitePreview
import kotlinx.coroutines.launch

/**
 * Create a server, or join one by an invite code or link: check shows the invite's preview, then
 * join. [initialToken] (from an invite link) opens the join side with it filled in and checked.
 * Either way the server list is refreshed before [onCreated] gets the server's id.
 */
@Composable
fun NewServerDialog(
    graph: CourierGraph,
    onDismiss: () -> Unit,
    onCreated: (serverId: String) -> Unit,
    initialToken: String? = null,
) {
    val scope = rememberCoroutineScope()
    var joining by remember { mutableStateOf(initialToken != null) }
    var name by remember { mutableStateOf("") }
    var code by remember { mutableStateOf(initialToken ?: "") }
    var preview by remember { mutableStateOf<InvitePreview?>(null) }
    var error by remember { mutableStateOf<Int?>(null) }
    var busy by remember { mutableStateOf(false) }

    // One request at a time; an unknown invite says so, any other failure is generic.
    fun attempt(request: suspend () -> Unit) {
        busy = true
        error = null
        scope.launch {
            runCatching { request() }
                .onFailure { error = if ((it as? ApiException)?.status == 404) R.string.invite_not_found else R.string.failed_generic }
            busy = false
        }
    }
    fun check() = attempt { preview = graph.api.invite(code) }
    fun finish(call: suspend () -> ChatServer) = attempt {
        val server = call()
        graph.store.refreshServers()
        onCreated(server.id)
    }
    LaunchedEffect(initialToken) { if (initialToken != null) check() }

    val p = preview
    DialogCard(
        onDismiss = onDismiss,
        action = stringResource(
            when {
                !joining -> R.string.server_create_action
                p == null -> R.string.invite_check
                else -> R.string.invite_join
            },
        ),
        enabled = !busy && (if (joining) code.isNotBlank() else name.isNotBlank()),
        onAction = {
            when {
                !joining -> finish { graph.api.createServer(name.trim()) }
                p == null -> check()
                else -> finish { graph.api.joinInvite(code) }
            }
        },
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            ModeWord(stringResource(R.string.server_create), !joining) { joining = false; error = null }
            ModeWord(stringResource(R.string.server_join), joining) { joining = true; error = null }
        }
        if (!joining) {
            DialogField(name, stringResource(R.string.server_name)) { name = it }
        } else {
            Text(stringResource(R.string.invite_hint), color = muted, fontSize = 14.sp)
            DialogField(code, stringResource(R.string.invite_code)) { code = it; preview = null; error = null }
            if (p != null) {
                Text(p.name, color = ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
                p.description?.let { Text(it, color = muted, fontSize = 14.sp) }
                Text(pluralStringResource(R.plurals.members, p.memberCount, p.memberCount), color = muted, fontSize = 13.sp)
                if (p.joined) Text(stringResource(R.string.invite_joined), color = yellow, fontSize = 13.sp)
            }
        }
        error?.let { Text(stringResource(it), color = danger, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp)) }
    }
}
