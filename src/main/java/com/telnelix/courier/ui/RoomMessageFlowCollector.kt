/*
 * Reloads the server's rooms whenever a collected message belongs to a room in the current list.
 */
package com.telnelix.courier.ui

import androidx.compose.runtime.MutableState
import com.telnelix.courier.CourierGraph
import com.telnelix.courier.data.Message
import com.telnelix.courier.data.Room
import kotlinx.coroutines.flow.FlowCollector

private class RoomMessageFlowCollector(
    private val rooms: MutableState<List<Room>>,
    private val graph: CourierGraph,
    private val serverId: String,
    private val gone: MutableState<Boolean>,
) : FlowCollector<Message> {
    override suspend fun emit(value: Message) {
        // Reads rooms.value at each emission, so a reload's new list applies to later messages.
        if (rooms.value.any { it.id == value.roomId }) {
            reload(graph, serverId, rooms, gone)
        }
    }
}
