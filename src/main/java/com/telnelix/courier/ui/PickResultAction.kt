/*
 * Forwards a picked InlineResult to extras.pickResult as a one-argument callback.
 */
package com.telnelix.courier.ui

import com.telnelix.courier.data.InlineResult

private class PickResultAction(private val extras: ChatExtras) : (InlineResult) -> Unit {
    override fun invoke(result: InlineResult) = extras.pickResult(result)
}
