/*
 * Renders the text-channel row at index i of a lazy list. It gives the row an open action and,
 * only when manages is true, a delete action that writes back through rooms and gone. Both actions
 * are remembered against their listed keys, so recomposition reuses the same callback object while
 * those keys stay equal.
 */
package com.telnelix.courier.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.telnelix.courier.CourierGraph
import com.telnelix.courier.data.Room

import kotlinx.coroutines.CoroutineScope

class TextChannelItem(
    private val items: List<Room>,
    private val onOpenRoom: (String) -> Unit,
    private val manages: Boolean,
    private val scope: CoroutineScope,
    private val graph: CourierGraph,
    private val serverId: String,
    private val rooms: MutableState<List<Room>>,
    private val gone: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
        val room = items[i]
        val onOpen = remember(
            onOpenRoom,
            room,
        ) { OpenRoomAction(onOpenRoom, room) }
        // Without manage rights onManage is null, so the row gets no manage action and no delete
        // action is created.
        val onManage = if (manages) {
            remember(
                scope,
                graph,
                serverId,
                room,
            ) {
                DeleteRoomAction(scope, graph, serverId, room, rooms, gone)
            }
        } else null
        TextChannelRow(room = room, onOpen = onOpen, onManage = onManage)
    }
}
