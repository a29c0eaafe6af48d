/*
 * Passes the draft string to extras.onDraft as a one-argument function value.
 */
package com.telnelix.courier.ui

private class OnDraftAction(private val extras: ChatExtras) : (String) -> Unit {
    override fun invoke(draft: String) = extras.onDraft(draft)
}
