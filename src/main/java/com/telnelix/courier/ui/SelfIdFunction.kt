package com.telnelix.courier.ui

/** Supplies the current user's id. */
internal class SelfIdFunction(private val viewModel: ChatViewModel) : () -> String {
    override fun invoke(): String {
        // Reads the id on each call rather than keeping one.
        return viewModel.selfId()
    }
}
