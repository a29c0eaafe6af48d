/*
 * Wraps a room delete as a no-argument callback. Each call launches deleteRoom in the given scope
 * and returns at once, so the delete and reload run after it returns.
 */
package com.telnelix.courier.ui

import androidx.compose.runtime.MutableState
import com.telnelix.courier.CourierGraph
import com.telnelix.courier.data.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteRoomAction(
    private val scope: CoroutineScope,
    private val graph: CourierGraph,
    private val serverId: String,
    private val room: Room,
    private val rooms: MutableState<List<Room>>,
    private val gone: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scope.launch { deleteRoom(graph, serverId, room, rooms, gone) }
    }
}
