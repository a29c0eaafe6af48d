package com.telnelix.courier.ui

import com.telnelix.courier.data.CallbackAnswer
import kotlinx.coroutines.flow.FlowCollector

/** Passes a callback answer on, together with its key. */
internal class AnswerCollector(private val viewModel: ChatViewModel) :
    FlowCollector<Pair<String, CallbackAnswer>> {
    override suspend fun emit(value: Pair<String, CallbackAnswer>) {
        // Unlike the other collectors, there is no room check: answers for any room are passed on.
        val (roomId, answer) = value
        viewModel.answered(roomId, answer)
    }
}
