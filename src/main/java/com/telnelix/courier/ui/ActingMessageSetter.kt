/*
 * When invoked, stores the captured message into the acting state, replacing whatever message it
 * held.
 */
package com.telnelix.courier.ui

import androidx.compose.runtime.MutableState
import com.telnelix.courier.data.Message

private class ActingMessageSetter(
    private val message: Message,
    private val acting: MutableState<Message>
) : () -> Unit {
    override fun invoke() {
        acting.value = message
    }
}
