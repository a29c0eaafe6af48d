package com.telnelix.courier.ui

import androidx.compose.runtime.MutableState
import com.telnelix.courier.CourierGraph
import com.telnelix.courier.data.Room

/** Deletes the room, then reloads the server's rooms whether or not the delete succeeded. */
internal suspend fun deleteRoom(
    graph: CourierGraph,
    serverId: String,
    room: Room,
    rooms: MutableState<List<Room>>,
    gone: MutableState<Boolean>,
) {
    // Any exception is discarded, so the reload below always runs.
    runCatching { graph.api.deleteChannel(serverId, room.id) }
    reload(graph, serverId, rooms, gone)
}
