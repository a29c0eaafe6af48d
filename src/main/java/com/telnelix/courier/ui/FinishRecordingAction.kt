/*
 * Forwards the Boolean send flag to viewModel.finishRecording as a function value.
 */
package com.telnelix.courier.ui

private class FinishRecordingAction(private val viewModel: ChatViewModel) : (Boolean) -> Unit {
    override fun invoke(send: Boolean) = viewModel.finishRecording(send)
}
