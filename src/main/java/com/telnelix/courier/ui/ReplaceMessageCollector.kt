package com.telnelix.courier.ui

import com.telnelix.courier.data.Message
import kotlinx.coroutines.flow.FlowCollector

/** A changed message of this room replaces the one in the list. */
internal class ReplaceMessageCollector(private val viewModel: ChatViewModel) :
    FlowCollector<Message> {
    override suspend fun emit(value: Message) {
        // Changed messages from other rooms are ignored, so nothing here is replaced.
        if (value.roomId == viewModel.roomId) viewModel.replace(value)
    }
}
