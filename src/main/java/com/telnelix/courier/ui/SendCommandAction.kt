/*
 * Hands the given text to viewModel.sendText as a one-argument function value.
 */
package com.telnelix.courier.ui

private class SendCommandAction(private val viewModel: ChatViewModel) : (String) -> Unit {
    override fun invoke(text: String) = viewModel.sendText(text)
}
