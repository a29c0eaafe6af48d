/*
 * Forwards a pressed ResultsButton to extras.pressResultsButton wherever a one-argument callback
 * is expected.
 */
package com.telnelix.courier.ui

import com.telnelix.courier.data.ResultsButton

private class PressResultsButtonAction(private val extras: ChatExtras) :
    (ResultsButton) -> Unit {
    override fun invoke(button: ResultsButton) = extras.pressResultsButton(button)
}
