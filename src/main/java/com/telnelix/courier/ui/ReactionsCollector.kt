package com.telnelix.courier.ui

import com.telnelix.courier.data.Reaction
import kotlinx.coroutines.flow.FlowCollector

/** New reactions for a message of this room. */
internal class ReactionsCollector(private val viewModel: ChatViewModel) :
    FlowCollector<Triple<String, String, List<Reaction>>> {
    override suspend fun emit(value: Triple<String, String, List<Reaction>>) {
        val (roomId, messageId, reactions) = value
        // The order is room id, message id, reactions. Other rooms are skipped.
        if (roomId == viewModel.roomId) viewModel.setReactions(messageId, reactions)
    }
}
