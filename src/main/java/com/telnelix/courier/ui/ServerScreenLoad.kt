package com.telnelix.courier.ui

import androidx.compose.runtime.MutableState
import com.telnelix.courier.CourierGraph
import com.telnelix.courier.data.Room

/**
 * Refreshes the server list, then reloads this server's rooms into [rooms] and its [gone] flag.
 */
suspend fun loadServerScreen(
    graph: CourierGraph,
    serverId: String,
    rooms: MutableState<List<Room>>,
    gone: MutableState<Boolean>,
) {
    // Awaited first so the reload reads the refreshed server list.
    graph.store.refreshServers()
    reload(graph, serverId, rooms, gone)
}
