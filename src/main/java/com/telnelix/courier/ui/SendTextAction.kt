/*
 * Forwards the text unchanged to viewModel.sendText, packaged as a function value.
 */
package com.telnelix.courier.ui

private class SendTextAction(private val viewModel: ChatViewModel) : (String) -> Unit {
    override fun invoke(text: String) = viewModel.sendText(text)
}
