package com.telnelix.courier.ui

/** Hands an error to the view model's report. */
internal class ReportFunction(private val viewModel: ChatViewModel) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        // Any throwable is passed on as is, without wrapping or filtering.
        viewModel.report(throwable)
    }
}
