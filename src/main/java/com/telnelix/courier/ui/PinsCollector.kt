package com.telnelix.courier.ui

import kotlinx.coroutines.flow.FlowCollector

/** Pins of this room changed: reload them. */
internal class PinsCollector(private val viewModel: ChatViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Only a change announced for this exact room reloads the pins.
        if (value == viewModel.roomId) viewModel.extras.loadPins()
    }
}
