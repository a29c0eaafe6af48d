package com.telnelix.courier.ui

import com.telnelix.courier.data.Message

// Adds a message to the view model's list.
internal class AddMessageFunction(private val viewModel: ChatViewModel) : (Message) -> Unit {
    override fun invoke(message: Message) {
        // Adds without the room check that live messages get.
        viewModel.add(message)
    }
}
