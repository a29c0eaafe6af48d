/*
 * Calls viewModel.startBot when invoked, taking no arguments and returning no result.
 */
package com.telnelix.courier.ui

private class StartBotAction(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.startBot()
}
