package com.telnelix.courier.ui

import kotlinx.coroutines.flow.FlowCollector

/** This room was announced as changed: reload it. */
internal class RoomIdCollector(private val viewModel: ChatViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Ids of other rooms are ignored; only an exact match reloads.
        if (value == viewModel.roomId) viewModel.reloadRoom()
    }
}
