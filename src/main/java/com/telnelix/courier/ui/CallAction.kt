/*
 * Adapts a target-taking call handler into a no-argument callback by binding one fixed target.
 */
package com.telnelix.courier.ui

import com.telnelix.courier.call.CallTarget

/** Starts a call to [target]. */
private class CallAction(private val onCall: (CallTarget) -> Unit, private val target: CallTarget) : () -> Unit {
    override fun invoke() {
        onCall(target)
    }
}
