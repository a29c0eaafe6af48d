package com.telnelix.courier.ui

import com.telnelix.courier.data.Room
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Takes the fresh copy of this room from an updated room list. */
internal class RoomListCollector(private val viewModel: ChatViewModel) :
    FlowCollector<List<Room>> {
    override suspend fun emit(value: List<Room>) {
        // If this room is missing, the state stays as is. If ids repeat, the first match wins.
        val fresh = value.firstOrNull { it.id == viewModel.roomId }
        if (fresh != null) {
            viewModel.current.update { it.copy(room = fresh) }
        }
    }
}
