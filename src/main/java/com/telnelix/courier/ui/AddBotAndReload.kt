package com.telnelix.courier.ui

import androidx.compose.runtime.MutableState
import com.telnelix.courier.CourierGraph
import com.telnelix.courier.data.Room
import kotlinx.coroutines.CancellationException

/**
 * Closes the dialog and reloads only after the bot is added; any exception but a cancellation
 * goes to onFailed and the dialog stays open.
 */
internal suspend fun addBotAndReload(
    graph: CourierGraph,
    serverId: String,
    username: String,
    dialog: MutableState<ServerDialog?>,
    rooms: MutableState<List<Room>>,
    gone: MutableState<Boolean>,
    onFailed: () -> Unit,
) {
    runCatching { graph.api.addBotToServer(serverId, username) }
        .onSuccess {
            dialog.value = null
            reload(graph, serverId, rooms, gone)
        }
        // Leaving the screen cancels the add; that is no failure to report.
        .onFailure { if (it is CancellationException) throw it else onFailed() }
}
