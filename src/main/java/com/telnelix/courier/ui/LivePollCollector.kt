package com.telnelix.courier.ui

import com.telnelix.courier.data.Poll
import kotlinx.coroutines.flow.FlowCollector

/** Live poll updates for this room go straight to the extras. */
internal class LivePollCollector(private val viewModel: ChatViewModel) :
    FlowCollector<Triple<String, String, Poll>> {
    override suspend fun emit(value: Triple<String, String, Poll>) {
        // The order is room id, message id, poll. Only this room's polls reach the extras.
        val (roomId, messageId, poll) = value
        if (roomId == viewModel.roomId) viewModel.extras.livePoll(messageId, poll)
    }
}
