package com.telnelix.courier.ui

import com.telnelix.courier.data.Message
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * New messages for this room: add them to the list. A buzz from
 * someone else shakes the screen, a gift from someone else is shown.
 */
internal class MessageFlowCollector(private val viewModel: ChatViewModel) :
    FlowCollector<Message> {
    override suspend fun emit(value: Message) {
        val message = value
        // Messages for other rooms are dropped first, so they never reach the list, shake or gift.
        if (message.roomId != viewModel.roomId) return
        viewModel.add(message)
        // Own buzzes and gifts are still listed but trigger nothing.
        if (message.kind == "BUZZ" && !message.isMine(viewModel.selfId())) {
            // Counting up makes each buzz a new state, even a repeat.
            viewModel.current.update { it.copy(shake = it.shake + 1) }
        }
        if (message.kind == "GIFT" && !message.isMine(viewModel.selfId())) {
            viewModel.current.update { it.copy(gift = message) }
        }
    }
}
