package com.telnelix.courier.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** A message of this room was removed: drop it from the list. */
internal class RemoveMessageCollector(private val viewModel: ChatViewModel) :
    FlowCollector<Pair<String, String>> {
    override suspend fun emit(value: Pair<String, String>) {
        // First is the room id, second the message id.
        val (roomId, id) = value
        if (roomId == viewModel.roomId) {
            // An unknown id leaves the list unchanged. Every message with the id is removed.
            viewModel.current.update { ui -> ui.copy(messages = ui.messages.filter { it.id != id })
            }
        }
    }
}
