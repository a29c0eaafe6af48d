/*
 * Zero-argument function object: each call sets the acting state to the message given at
 * construction.
 */
package com.telnelix.courier.ui

import androidx.compose.runtime.MutableState
import com.telnelix.courier.data.Message

private class ActingMessageSetterTwo(
    private val message: Message,
    private val acting: MutableState<Message>
) : () -> Unit {
    override fun invoke() {
        acting.value = message
    }
}
