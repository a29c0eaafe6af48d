package com.telnelix.courier.ui

import com.telnelix.courier.data.Message
import com.telnelix.courier.data.Voter

/**
 * Callbacks the UI uses to vote in, close and name the voters of a poll.
 */
class PollActions(
    val onVote: (msg: Message, optionIndexes: List<Int>) -> Unit,
    val canClose: (msg: Message) -> Boolean,
    val onClose: (msg: Message) -> Unit,
    val voterName: (Voter) -> String,
)
