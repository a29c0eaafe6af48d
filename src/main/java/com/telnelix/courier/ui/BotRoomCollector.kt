package com.telnelix.courier.ui

import com.telnelix.courier.data.Room
import kotlinx.coroutines.flow.FlowCollector

/** Loads the bots of the room whenever the state carries a room. */
internal class BotRoomCollector(private val viewModel: ChatViewModel) : FlowCollector<ChatUi> {
    override suspend fun emit(value: ChatUi) {
        val room = value.room
        // Runs for every state that carries a room; a null room loads nothing.
        if (room != null) viewModel.loadBots(room)
    }
}
