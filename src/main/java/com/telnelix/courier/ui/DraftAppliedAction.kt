/*
 * Exposes ChatExtras.draftApplied as a no-argument function value for callbacks.
 */
package com.telnelix.courier.ui

private class DraftAppliedAction(private val extras: ChatExtras) : () -> Unit {
    override fun invoke() = extras.draftApplied()
}
