package com.telnelix.courier.ui

import androidx.compose.runtime.MutableState
import com.telnelix.courier.data.Message

/** A callback that opens the Forward-to picker for this message. */
private class ForwardOpener(private val message: Message, private val forwarding: MutableState<Message?>) : () -> Unit {
    /**
     * Sets forwarding non-null, replacing any message already waiting to forward.
     */
    override fun invoke() {
        forwarding.value = message
    }
}
